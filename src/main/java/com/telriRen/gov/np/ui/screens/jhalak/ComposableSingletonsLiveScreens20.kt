package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens20 {
    /**
     * Same text as endLabel but tinted with Jx.live instead of SemiBold.
     */
    @JvmField
    val endConfirmLabel: @Composable (RowScope.() -> Unit) = { Text(text = "End", color = Jx.live) }
}
