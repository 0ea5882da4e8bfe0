/*
 * Draws a white back arrow whose "Back" description is what screen readers announce; being
 * auto-mirrored, it flips in right-to-left layouts.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ClipsScreenContent1() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}
