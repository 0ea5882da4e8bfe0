/*
 * Passes the selected ids and their mailbox to MailActions.delete, suspending until it finishes.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.Mailbox

internal suspend fun deleteSelected(ids: List<String>, mailbox: Mailbox) {
    MailActions.delete(ids, mailbox)
}
