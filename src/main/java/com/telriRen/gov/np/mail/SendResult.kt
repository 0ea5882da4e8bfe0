package com.telriRen.gov.np.mail

/** Result of a send — the outbox id, the schedule status, and when it releases. */
data class SendResult(
    val outboxId: String,
    val status: String,
    val releaseMs: Long,
    val emailId: String?,
)
