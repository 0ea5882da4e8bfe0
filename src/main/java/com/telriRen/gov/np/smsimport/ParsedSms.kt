package com.telriRen.gov.np.smsimport

/**
 * Transaction details parsed from a receipt SMS. Amounts are in paisa.
 */
data class ParsedSms(
    val amountPaisa: Long,
    val direction: String,
    val date: String,
    val merchant: String?,
    val bank: String,
    val institutionId: String,
    val last4: String?,
    val reference: String?,
    val balancePaisa: Long?,
    val kind: String,
    val category: String,
    val hash: String,
)
