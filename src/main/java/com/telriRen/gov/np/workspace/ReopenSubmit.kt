package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl

/** Pass an amount/note only when they differ from the closed
 * loan — otherwise it's a pure re-open. The reopened loan goes
 * to [onDone]; [busy] is always cleared. */
internal suspend fun reopenSubmit(
    loan: Loan,
    amount: Long,
    note: String,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: (Loan) -> Unit,
) {
    try {
        onDone(
            LoansApi.reopen(
                loan.id,
                amountPaisa = if (amount != loan.amountPaisa) amount else null,
                note = if (note != loan.note) note else null,
            ),
        )
    } catch (e: Exception) {
        err.value = wsErrorText(e, nl("Could not reopen.", "फेरि खोल्न सकिएन।", "फिर से नहीं खुल सका।"))
    } finally {
        busy.value = false
    }
}
