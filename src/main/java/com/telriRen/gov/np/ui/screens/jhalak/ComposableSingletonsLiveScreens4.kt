/*
 * Holds a white back-arrow icon described as "Back" for accessibility; because the arrow is
 * auto-mirrored, it flips to point the other way in right-to-left layouts.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsLiveScreens4 {
    @JvmField
    val backIcon: @Composable (() -> Unit) = { Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White,
    ) }
}
