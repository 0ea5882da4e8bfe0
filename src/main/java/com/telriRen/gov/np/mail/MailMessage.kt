package com.telriRen.gov.np.mail

/** A fully-parsed message, ready for display (HTML body, text, attachments). */
data class MailMessage(
    val id: String,
    val threadId: String,
    val from: MailAddr,
    val to: List<MailAddr>,
    val cc: List<MailAddr>,
    val bcc: List<MailAddr>,
    val replyTo: List<MailAddr>,
    val subject: String = "",
    val dateMs: Long,
    /** HTML body, or null if text-only. */
    val html: String?,
    /** Plain-text body, or null if html-only. */
    val text: String?,
    val preview: String,
    val attachments: List<MailAttachment>,
    val unread: Boolean,
    val flagged: Boolean,
    val messageId: String?,
    val isDraft: Boolean,
    val security: MailSecurity,
    /** How many remote images were blocked. */
    val remoteImagesBlocked: Int,
    val imagesAllowed: Boolean,
)
