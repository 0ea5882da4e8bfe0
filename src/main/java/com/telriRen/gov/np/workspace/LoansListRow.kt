package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router

/** The row card for one loan; opening it routes to the loan, actions go to [LoanActionState]. */
@Composable
internal fun LazyItemScope.LoansListRow(
    i: Int,
    items: List<Loan>,
    router: Router,
    actions: LoanActionState
    ) {
    // i must index this same items list, or this throws.
    val loan = items[i]
    // Opening passes true as the second argument when the loan needs acknowledging.
    LoanCard(loan,
        { router.openLoans(loan.id, loan.needs("acknowledge")) },
        { act -> actions.trigger(act, loan) })
}
