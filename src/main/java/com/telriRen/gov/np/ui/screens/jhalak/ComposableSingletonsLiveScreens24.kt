/*
 * Holds a row-scoped "Back" label that, unlike outlinedBackLabel, sets no color and so inherits
 * the surrounding content color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens24 {
    @JvmField
    val backLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Back") }
}
