/*
 * Holds one composable lambda that renders the fixed text label "Move to".
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt2 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Text("Move to")
    }
}
