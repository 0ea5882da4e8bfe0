package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailRepo

/**
 * The body a new compose opens with: two empty lines, then the default signature for a reply
 * ([reply]) or a new message; empty when there is none.
 */
fun signatureBody(reply: Boolean): String {
    val sigs = MailRepo.signatures
    val sig = (if (reply) sigs.firstOrNull { it.defaultReply } else sigs.firstOrNull { it.defaultNew }) ?: return ""
    return if (sig.text.isBlank()) "" else "\n\n" + sig.text
}
