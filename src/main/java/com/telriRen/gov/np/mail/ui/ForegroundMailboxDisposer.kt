package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.DisposableEffectResult

import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.Mailbox

/**
 * Used as the cleanup of a DisposableEffect for one mailbox.
 */
internal class ForegroundMailboxDisposer(private val mailbox: Mailbox) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the foreground mailbox if it is still this one
        val fg = MailRepo.foregroundMailbox
        // Matching by id keeps a screen that has already set another mailbox from losing it; a
        // null foreground is left as is.
        if (fg?.id == mailbox.id) MailRepo.foregroundMailbox=null
    }
}
