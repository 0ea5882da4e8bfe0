/*
 * Suspends while LoansApi reopens the loan, then passes the returned loan to loanActionChanged.
 * Any exception instead shows an error toast and closes the state.
 */
package com.telriRen.gov.np.workspace

import android.content.Context

import com.telriRen.gov.np.core.nl

private suspend fun reopenLoan(
    loan: Loan, onChanged: (Loan?) -> Unit, state: LoanActionState, ctx: Context,
) {
    try {
        val updated = LoansApi.reopen(loan.id)
        loanActionChanged(onChanged, state, updated)
    } catch (e: Exception) {
        loanActionToast(
            ctx, wsErrorText(
                e,
                nl(
                    "Could not reopen.",
                    "फेरि खोल्न सकिएन।", "फिर से नहीं खुल सका।",
                ),
            ),
        )
        loanActionClose(state)
    }
}
