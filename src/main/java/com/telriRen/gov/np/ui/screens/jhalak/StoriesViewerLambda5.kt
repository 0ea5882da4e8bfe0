/*
 * Draws the auto-mirrored filled Send icon in white, so it flips in right-to-left layouts, with a
 * "Send reply" description for accessibility services.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun StoriesViewerLambda5() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = "Send reply",
        tint = Color.White
    )
}
