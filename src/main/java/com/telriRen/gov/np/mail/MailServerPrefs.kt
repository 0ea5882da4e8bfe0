package com.telriRen.gov.np.mail

/**
 * The server-side portion of the user's mailbox settings: whether push
 * notifications carry a preview, and the remote-image policy.
 */
data class MailServerPrefs(
    val pushPreviews: Boolean = false,
    val remoteImages: String = "ask",
)
