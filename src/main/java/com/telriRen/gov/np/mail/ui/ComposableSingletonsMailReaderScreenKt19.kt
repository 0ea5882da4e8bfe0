/*
 * Holds one composable lambda that renders the fixed warning text "This file could be harmful".
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailReaderScreenKt19 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Text("This file could be harmful")
    }
}
