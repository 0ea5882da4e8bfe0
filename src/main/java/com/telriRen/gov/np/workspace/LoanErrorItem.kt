/*
 * Shows the loan detail's error message with a retry that calls loadLoanDetail with the same
 * scope, id and states.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

@Composable
fun LoanErrorItem(err: MutableState<String?>, scope: CoroutineScope, id: String, loan: MutableState<Loan?>, full: MutableState<Boolean>, refreshing: MutableState<Boolean>) {
    // The !! means err.value must be non-null whenever this item is shown, or it throws.
    BlockError(err.value!!, onRetry = { loadLoanDetail(scope, id, loan, full, err, refreshing) })
}
