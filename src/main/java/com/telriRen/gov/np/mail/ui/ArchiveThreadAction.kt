/*
 * Archives a single thread by passing its id, as a one-element list, to MailActions.archive.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.Mailbox

internal class ArchiveThreadAction(
    private val threadId: String,
    private val from: Mailbox?,
) {
    suspend fun run() {
        MailActions.archive(listOf(threadId), from)
    }
}
