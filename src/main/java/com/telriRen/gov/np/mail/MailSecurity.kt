/*
 * Holds one message's security verdict and derives two display flags from it. danger depends only
 * on level. caution adds the unverified-sender flag but always yields to danger. OK is the
 * all-clear verdict with no reasons or authentication results, and explain turns reason codes into
 * user-facing text.
 */
package com.telriRen.gov.np.mail

/** Per-message security verdict (SPF/DKIM/DMARC, authenticity, links). */
data class MailSecurity(
    val unverifiedSender: Boolean,
    val level: String,                 // ok | caution | danger
    val reasons: List<String>,
    val spf: String?,
    val dkim: String?,
    val dmarc: String?,
) {
    val danger: Boolean get() = level.equals("danger", ignoreCase = true)
    /**
     * Example: level "ok" with unverifiedSender true gives caution true, while level "danger"
     * gives caution false whatever unverifiedSender is.
     */
    val caution: Boolean get() = !danger && (unverifiedSender || level.equals("caution", ignoreCase = true))

    companion object {
        val OK = MailSecurity(false, "ok", emptyList(), null, null, null)

        /** Human wording for a reason code — fixed strings, safe to show. */
        fun explain(code: String): String = when (code) {
            "display_name_spoof" -> "The sender's name claims to be DigiNepal, but the address is not ours."
            "display_name_address" -> "The sender's name contains a different email address."
            "reply_to_mismatch" -> "Replies would go to a different domain than the sender's."
            "lookalike_domain" -> "The sender's domain imitates a well-known name."
            "spf_fail" -> "The message came from a server the sender's domain does not list."
            "dkim_fail" -> "The message signature did not check out."
            "dmarc_fail" -> "The sender's domain did not confirm this message (DMARC failed)."
            "no_authentication" -> "The sender could not be authenticated."
            "dangerous_link" -> "A link in this message is known to be harmful or a look-alike."
            "spoof" -> "The sender address appears to be forged."
            "phishing" -> "This message looks like a phishing attempt."
            else -> code.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
