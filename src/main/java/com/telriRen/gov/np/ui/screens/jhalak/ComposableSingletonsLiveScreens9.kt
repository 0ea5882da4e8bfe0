package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsLiveScreens9 {
    /**
     * SemiBold with default color; endConfirmLabel uses the same text tinted Jx.live
     * instead.
     */
    @JvmField
    val endLabel: @Composable (RowScope.() -> Unit) = { Text(text = "End", fontWeight = FontWeight.SemiBold) }
}
