/*
 * Draws the filled DeleteOutline icon in white, with a "Delete story" description for
 * accessibility services, at Icon's default size.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun StoriesViewerLambda1() {
    Icon(
        imageVector = Icons.Filled.DeleteOutline,
        contentDescription = "Delete story",
        tint = Color.White
    )
}
