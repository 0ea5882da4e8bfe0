/*
 * Holds a composable that draws the title text asking whether to end the live stream.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens22 {
    @JvmField
    val endDialogTitle: @Composable (() -> Unit) = { Text(text = "End live stream?") }
}
