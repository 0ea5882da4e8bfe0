/*
 * Asks MailRepo to refresh mailboxes, catching and discarding any thrown exception.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailRepo

private suspend fun refreshMailboxes() {
    runCatching { MailRepo.refreshMailboxes() }
}
