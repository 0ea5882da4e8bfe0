package com.telriRen.gov.np.mail

/**
 * One outbox row. `releaseMs` is when the send is released; `emailId` may be
 * null.
 */
data class ServerOutboxItem(
    val outboxId: String,
    val status: String,
    val releaseMs: Long,
    val emailId: String?,
    val subject: String,
    val to: List<String>,
    val scheduled: Boolean,
    val createdMs: Long,
)
