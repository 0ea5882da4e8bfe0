/*
 * Holds a plain composable that draws the "Report live video" text, with no row scope required.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens6 {
    @JvmField
    val reportLiveVideoLabel: @Composable (() -> Unit) = { Text(text = "Report live video") }
}
