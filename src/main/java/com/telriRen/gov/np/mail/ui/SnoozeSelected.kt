/*
 * Snoozes the ids until at, then calls MailRepo.bumpLocal after that returns.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailRepo

internal suspend fun snoozeSelected(ids: List<String>, at: Long) {
    MailActions.snooze(ids, at)
    MailRepo.bumpLocal()
}
