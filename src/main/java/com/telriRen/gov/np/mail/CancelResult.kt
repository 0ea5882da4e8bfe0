package com.telriRen.gov.np.mail

/**
 * Result of cancelling a send.
 */
data class CancelResult(
    /** The draft id, or null when there is none. */
    val draftId: String?,
    /** Recipients carried back with the result. */
    val bcc: List<MailAddr>,
)
