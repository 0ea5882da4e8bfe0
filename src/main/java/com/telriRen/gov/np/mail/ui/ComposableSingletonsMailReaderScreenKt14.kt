/*
 * Holds one composable lambda that renders the fixed text label "Forward".
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt14 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Text("Forward")
    }
}
