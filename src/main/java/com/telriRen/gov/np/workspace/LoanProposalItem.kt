/*
 * Immutable value holder pairing a due date string with an amount in paisa.
 */
package com.telriRen.gov.np.workspace

/**
 * Amount is a whole Long count of paisa, so it never carries fractions.
 */
data class LoanProposalItem(
    val dueOn: String,
    val amountPaisa: Long,
    val bs: String,
    val bsNe: String
)
