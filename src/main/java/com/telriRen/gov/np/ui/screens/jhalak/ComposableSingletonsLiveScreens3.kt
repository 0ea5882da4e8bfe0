/*
 * Holds a single row-scoped composable that draws a "Try again" label, suited to a button's
 * content slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens3 {
    @JvmField
    val tryAgainLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Try again") }
}
