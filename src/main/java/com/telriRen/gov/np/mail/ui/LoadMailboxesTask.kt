/*
 * Suspend task that loads the account, then refreshes mailboxes; refresh is skipped if loading
 * throws, and errors are swallowed.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailRepo

import kotlinx.coroutines.CoroutineScope

internal class LoadMailboxesTask() : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { MailRepo.loadAccount(); MailRepo.refreshMailboxes() }
    }
}
