package com.telriRen.gov.np.mail

/**
 * The operator's mail account state, without credentials.
 */
data class MailAccount(
    val activated: Boolean,
    val eligible: Boolean,
    val reason: String?,
    val address: String?,
    val quotaBytes: Long?,
    val usedBytes: Long?,
    val sendPerDay: Int?,
    val sendUsedToday: Int?,
)
