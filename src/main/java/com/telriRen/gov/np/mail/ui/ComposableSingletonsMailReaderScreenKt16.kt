/*
 * Holds a composable lambda showing the text "Show images"; its RowScope receiver means it can
 * only be called from a row-scoped slot.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt16 {
    val content: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Show images")
    }
}
