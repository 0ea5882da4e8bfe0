package com.telriRen.gov.np.workspace

import android.content.Context
import android.widget.Toast

// Helpers used by LoanActionHost.

/** Closes the sheet currently open in [state]. */
private fun loanActionClose(state: LoanActionState) {
    state.pending = null
}

private fun loanActionToast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

/** Closes the sheet, then reports the changed [loan]. */
private fun loanActionChanged(onChanged: (Loan) -> Unit, state: LoanActionState, loan: Loan) {
    // Closing first keeps any sheet that onChanged opens through state.pending from being cleared
    // straight away.
    loanActionClose(state)
    onChanged(loan)
}
