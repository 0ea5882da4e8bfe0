/*
 * Holds a composable lambda showing the text "Always for this sender"; its RowScope receiver means
 * only a row-scoped slot can call it.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt17 {
    val content: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Always for this sender")
    }
}
