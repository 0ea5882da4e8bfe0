/*
 * Deletes a single thread through MailActions.delete, wrapping its id in a one-element list.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.Mailbox

internal class DeleteThreadAction(
    private val threadId: String,
    private val from: Mailbox?,
) {
    suspend fun run() {
        MailActions.delete(listOf(threadId), from)
    }
}
