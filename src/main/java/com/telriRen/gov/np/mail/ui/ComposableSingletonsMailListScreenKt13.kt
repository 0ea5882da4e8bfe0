package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox

/**
 * Clicking only reassigns MailNav.mailbox. The first mailbox whose role is exactly "outbox" wins,
 * and later matches are ignored.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-13`(it: RowScope) {
    TextButton(onClick = {
        // Fall back to a placeholder outbox when the repository has none
        MailNav.mailbox =
            MailRepo.mailboxes.firstOrNull { m -> m.role == "outbox" }
                ?: Mailbox("outbox", "Outbox", "outbox", 0, 0, null)
    }) {
        Text("Open Outbox")
    }
}
