/*
 * Shows the current load error inside a lazy list item, with a retry action. The retry hands the
 * same coroutine scope and shared tab, sequence, data, totals, error and refreshing holders to
 * loansListLoad.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The load error with a retry that reloads the current tab. */
@Composable
internal fun LazyItemScope.LoansListError(
    scope: CoroutineScope,
    tab: MutableState<String>,
    seq: MutableIntState,
    data: MutableState<LoanList?>,
    totals: MutableState<LoanTotals?>,
    err: MutableState<String?>,
    refreshing: MutableState<Boolean>
    ) {
    // Callers must only show this when err.value is non-null, since the !! throws on null.
    BlockError(err.value!!) { loansListLoad(scope, tab, seq, data, totals, err, refreshing) }
}
