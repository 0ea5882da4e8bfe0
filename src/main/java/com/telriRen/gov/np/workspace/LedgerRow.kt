/*
 * Carries one ledger line, with the amount and the balance as Long paisa values and plain strings
 * for the other fields.
 */
package com.telriRen.gov.np.workspace

data class LedgerRow(
    val date: String,
    val kind: String,
    val amountPaisa: Long,
    val balancePaisa: Long,
    val by: String,
    val state: String,
)
