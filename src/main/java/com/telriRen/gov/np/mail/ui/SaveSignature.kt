/*
 * Saves the signature editor's trimmed text as the default signature for new messages, then
 * reloads signatures and toasts the result. It edits the list from MailRepo.signatures and sends
 * the whole list through MailApi.putSignatures. Any failure shows the error message instead.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailSignature

internal suspend fun saveSignature(sigText: MutableState<String>, sigBusy: MutableState<Boolean>) {
    try {
        val current = MailRepo.signatures
        // Picks the default-for-new signature, or else the first one; null only when no signatures
        // exist.
        val existing = current.firstOrNull { it.defaultNew } ?: current.firstOrNull()
        val raw = sigText.value.trim()
        // Empty text skips HTML conversion, so a cleared editor yields empty HTML.
        val newHtml = if (raw.isEmpty()) "" else MailHtml.textToHtml(raw)

        // For a first signature, it becomes the reply default only if no other signature already
        // is.
        val updated = when {
            // Cleared an existing signature → remove it.
            raw.isEmpty() && existing != null -> current - existing
            // Updating the existing signature in place.
            existing != null -> current.map {
                // Matches by identity, so only the chosen entry changes.
                if (it === existing) it.copy(html = newHtml, text = raw, defaultNew = true) else it
            }
            // Creating the first signature (ignore empty submissions).
            raw.isNotEmpty() -> current.map { it.copy(defaultNew = false) }
                .plus(
                    MailSignature(
                        null,
                        "Signature",
                        html = newHtml,
                        text = raw,
                        defaultNew = true,
                        defaultReply = current.none { it.defaultReply },
                    ),
                )
            else -> current
        }
        MailApi.putSignatures(updated)
        MailRepo.loadSignatures()
        MailNav.toast("Signature saved")
    } catch (e: Throwable) {
        MailNav.toast(e.message ?: "Couldn't save the signature.")
    }
    // Runs after success or failure, so the editor is always released.
    sigBusy.value = false
}
