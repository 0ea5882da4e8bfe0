/*
 * Draws a Material icon chosen by a short name, with any tint and modifier. Names are matched
 * exactly and case-sensitively. Any name that does not match falls back to the outlined help icon.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** A glyph by short name (refresh, add, plus, video, pause, play, close, edit, delete), drawn with the Material icon for it. */
@Composable
fun GIcon(name: String, tint: Color, modifier: Modifier = Modifier) {
    // "add" and "plus" share one icon. A name like "Refresh" or "trash" gets the help icon.
    val icon = when (name) {
        "refresh" -> Icons.Filled.Refresh
        "add", "plus" -> Icons.Filled.Add
        "video" -> Icons.Outlined.VideoLibrary
        "pause" -> Icons.Filled.Pause
        "play" -> Icons.Filled.PlayArrow
        "close" -> Icons.Filled.Close
        "edit" -> Icons.Filled.Edit
        "delete" -> Icons.Filled.Delete
        else -> Icons.Outlined.HelpOutline
    }
    // The name itself becomes the content description, so accessibility services read "refresh",
    // "close" and so on. Unknown names are read as given.
    Icon(icon, contentDescription = name, tint = tint, modifier = modifier)
}
