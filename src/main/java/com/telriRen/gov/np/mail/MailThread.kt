/*
 * Carries one thread's summary as plain immutable values, with no logic of its own.
 */
package com.telriRen.gov.np.mail

/**
 * Time fields are Long milliseconds; only emailId and snoozedUntilMs may be null.
 */
data class MailThread(
    val id: String,
    val emailId: String?,
    val subject: String,
    val snippet: String,
    val from: MailAddr,
    val participants: List<MailAddr>,
    val lastDateMs: Long,
    val unread: Boolean,
    val flagged: Boolean,
    val hasAttachments: Boolean,
    val messageCount: Int,
    val labels: List<String>,
    val mailboxIds: List<String>,
    val snoozedUntilMs: Long?,
    val unverifiedSender: Boolean
)
