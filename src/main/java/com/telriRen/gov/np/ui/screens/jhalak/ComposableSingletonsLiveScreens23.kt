/*
 * Holds a composable that draws the explanatory line saying viewers will see the stream ended.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens23 {
    @JvmField
    val endDialogText: @Composable (() -> Unit) = { Text(text = "Viewers will see that the stream has ended.") }
}
