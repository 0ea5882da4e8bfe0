/*
 * Moves the ids into target, then calls MailRepo.bumpLocal after the move returns.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox

internal suspend fun moveSelected(ids: List<String>, target: Mailbox) {
    MailActions.moveTo(ids, target)
    MailRepo.bumpLocal()
}
