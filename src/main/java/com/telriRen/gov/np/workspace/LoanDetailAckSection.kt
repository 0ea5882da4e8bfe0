/*
 * Adds one list item holding the acknowledgement panel for a loan. Accepting runs the shared loan
 * mutation under the key "ack" with a localized confirmation, calls LoansApi.acknowledge, then
 * clears router.loanAck. Disputing passes the loan to the action state as a Dispute.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.loanAckSection(
    loan: Loan,
    busy: MutableState<String?>,
    router: Router,
    scope: CoroutineScope,
    loanState: MutableState<Loan?>,
    context: Context,
    id: String,
    full: MutableState<Boolean>,
    err: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    actions: LoanActionState,
) {
    item {
        // The second argument is true whenever busy holds any non-null value, so it reflects any
        // mutation in progress, not only this one.
        AckPanel(
            loan,
            busy.value != null,
            {
                mutateLoanDetail(
                    scope,
                    busy,
                    loanState,
                    context,
                    id,
                    full,
                    err,
                    refreshing,
                    "ack",
                    nl("Acknowledged.", "स्वीकार गरियो।", "स्वीकार किया गया।"),
                ) {
                    // The acknowledge call uses loan.id from the rendered loan, not the id
                    // parameter, and receives the value that mutateLoanDetail passes into this
                    // block.
                    LoansApi.acknowledge(loan.id, it)
                }
                router.loanAck = false
            },
            { actions.trigger(LoanAct.Dispute, loan) },
        )
    }
}
