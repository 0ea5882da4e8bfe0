/*
 * Holds one composable lambda that renders the fixed text label "Unsnooze".
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt5 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Text("Unsnooze")
    }
}
