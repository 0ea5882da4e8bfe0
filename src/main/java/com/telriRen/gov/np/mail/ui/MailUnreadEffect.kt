package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telriRen.gov.np.mail.MailRepo
import kotlinx.coroutines.delay

/** Keeps the mail badge's unread count fresh while the top bar is shown. */
@Composable
fun MailUnreadEffect() {
    LaunchedEffect(Unit) {
        while (true) {
            MailRepo.refreshCounts()
            delay(60_000)
        }
    }
}
