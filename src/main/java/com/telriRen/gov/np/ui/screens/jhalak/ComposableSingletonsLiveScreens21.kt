/*
 * Keeps one composable that draws a "Keep streaming" label with no color of its own, for a
 * row-scoped slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens21 {
    @JvmField
    val keepStreamingLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Keep streaming") }
}
