package com.telriRen.gov.np.smsimport

import kotlinx.serialization.Serializable

/**
 * Serializable state of the SMS-import feature.
 */
@Serializable
data class SmsImportState(
    val enabled: Boolean = false,
    val scanDays: Int = 90,
    val dailySummary: Boolean = false,
    val syncRules: Boolean = false,

    val customSenders: List<CustomSender> = emptyList(),
    val rules: List<SmsRuleLocal> = emptyList(),

    val inbox: List<InboxItem> = emptyList(),
    val handled: List<String> = emptyList(),

    // Debit amounts keyed by day.
    val dailyDebits: Map<String, Long> = emptyMap(),
    val lastScanMs: Long = 0,
)
