/*
 * Keeps one composable that draws a white "Back" label, for use as the content of a row-scoped
 * slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsLiveScreens2 {
    @JvmField
    val outlinedBackLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Back", color = Color.White) }
}
