/*
 * Moves one thread to target through MailActions.moveTo, using a one-element id list.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.Mailbox

internal class MoveAction(
    private val threadId: String,
    private val target: Mailbox,
) {
    suspend fun run() {
        MailActions.moveTo(listOf(threadId), target)
    }
}
