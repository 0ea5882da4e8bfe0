package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl

/** Save the schedule and hand the updated loan to [onDone]. On
 *  failure the error text is shown; [busy] is always cleared. */
internal suspend fun proposeScheduleSave(
    loan: Loan,
    items: List<LoanDraftItem>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: (Loan) -> Unit,
) {
    try {
        // onDone runs only after proposeSchedule returns; an exception thrown inside onDone is
        // also caught and shown as a save error.
        onDone(LoansApi.proposeSchedule(loan.id, items))
    } catch (e: Exception) {
        // err is only set here, never cleared on success.
        err.value = wsErrorText(
            e,
            nl("Could not save the schedule.", "तालिका सुरक्षित गर्न सकिएन।", "अनुसूची सहेजी नहीं जा सकी।"),
        )
    } finally {
        busy.value = false
    }
}
