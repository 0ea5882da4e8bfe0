/*
 * Draws a camera icon tinted white, with "Record a clip" as the description that screen readers
 * announce for it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ClipsScreenContent12() {
    Icon(Icons.Filled.PhotoCamera, "Record a clip", tint = Color.White)
}
