package com.telriRen.gov.np.mail

object MailSubject {
    /** “Re: ” unless the subject already begins with re: (case-insensitive). */
    fun reply(messageSubject: String?, threadSubject: String?): String {
        val base = base(messageSubject, threadSubject)
        // Only a leading marker counts, so "Fwd: re: x" becomes "Re: Fwd: re: x".
        return if (RE.containsMatchIn(base)) base else "Re: $base"
    }

    /** “Fwd: ” unless the subject already begins with a forward marker. */
    fun forward(messageSubject: String?, threadSubject: String?): String {
        val base = base(messageSubject, threadSubject)
        return if (FWD.containsMatchIn(base)) base else "Fwd: $base"
    }

    // Trimmed message subject, else trimmed thread subject, else "(no subject)".
    private fun base(messageSubject: String?, threadSubject: String?): String =
        messageSubject?.trim()?.takeIf { it.isNotEmpty() }
            ?: threadSubject?.trim()?.takeIf { it.isNotEmpty() }
            ?: "(no subject)"

    private val RE = Regex("^\\s*re\\s*:", RegexOption.IGNORE_CASE)
    /**
     * Matches "fw:" or "fwd:" in any case and spacing, e.g. " FW :".
     */
    private val FWD = Regex("^\\s*(fwd?|fw)\\s*:", RegexOption.IGNORE_CASE)
}
