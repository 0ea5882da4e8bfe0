/*
 * Holds one composable lambda that renders the fixed text label "Mark unread".
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt25 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Text("Mark unread")
    }
}
