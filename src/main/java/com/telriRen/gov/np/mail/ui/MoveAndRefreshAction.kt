/*
 * Moves one thread as MoveAction does, then calls MailRepo.bumpLocal, but only after moveTo
 * returns.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox

internal class MoveAndRefreshAction(
    private val threadId: String,
    private val target: Mailbox,
) {
    suspend fun run() {
        MailActions.moveTo(listOf(threadId), target)
        MailRepo.bumpLocal()
    }
}
