/*
 * Effect cleanup that clears the foreground thread id and its aliases in MailRepo.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.DisposableEffectResult

import com.telriRen.gov.np.mail.MailRepo

class ForegroundThreadReset(
    private val threadId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Skips clearing when another thread has since become foreground.
        if (MailRepo.foregroundThreadId == threadId) {
            MailRepo.foregroundThreadId = null
            MailRepo.foregroundThreadAliases = emptySet()
        }
    }
}
