/*
 * Sends one repayment through LoansApi.repay with the current paid-on date and note values plus
 * the idem key, then hands the returned loan to onDone. Any Exception is turned into a message in
 * err, falling back to the fixed text.
 */
package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.core.nl

/** Records a repayment on [loan]; reports failures in [err] and always clears [busy]. */
internal suspend fun repaySheetRepay(
    loan: Loan,
    amountMinor: Long,
    idem: String,
    paidOn: androidx.compose.runtime.MutableState<String>,
    note: androidx.compose.runtime.MutableState<String>,
    err: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    onDone: (Loan) -> Unit,
) {
    try {
        val updated = LoansApi.repay(
            loan.id,
            amountMinor,
            paidOn.value,
            note.value,
            idem,
        )
        // onDone runs only if repay returns normally; an exception thrown inside onDone is also
        // caught and reported as a repayment failure.
        onDone(updated)
    } catch (e: Exception) {
        err.value = wsErrorText(e,
            nl(
                "Could not record the repayment.",
                "भुक्तानी राख्न सकिएन।",
                "भुगतान दर्ज नहीं हो सका।"
            )
        )
    } finally {
        busy.value = false
    }
}
