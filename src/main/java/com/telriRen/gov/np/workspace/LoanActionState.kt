package com.telriRen.gov.np.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the pending action and its loan; [trigger] sets it, readers observe [pending]. */
class LoanActionState {
    /**
     * Compose state: each assignment recomposes readers; null means no action is pending.
     */
    var pending: Pair<LoanAct, Loan>? by mutableStateOf(null)

    fun trigger(act: LoanAct, loan: Loan) {
        pending = act to loan
    }
}
