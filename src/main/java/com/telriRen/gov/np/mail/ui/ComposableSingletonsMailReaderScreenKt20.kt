package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable

/**
 * MailNav.pop() runs only when tapped, never during composition; the icon comes from lambda-2.
 */
internal object ComposableSingletonsMailReaderScreenKt20 {
    // Navigation button that pops the current mail screen
    val content: @Composable () -> Unit = {
        androidx.compose.material3.IconButton(
            onClick = { MailNav.pop() },
            content = ComposableSingletonsMailReaderScreenKt.`lambda-2`
        )
    }
}
