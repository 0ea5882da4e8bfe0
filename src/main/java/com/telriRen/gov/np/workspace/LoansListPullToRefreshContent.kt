package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

// Content of the loans list's pull-to-refresh box: totals, tabs, errors and the loan rows.
internal class LoansListPullToRefreshContent(
    private val totalsState: MutableState<LoanTotals?>,
    private val colors: PaperColors,
    private val tabState: MutableState<String>,
    private val errState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val seqState: MutableIntState,
    private val dataState: MutableState<LoanList?>,
    private val refreshingState: MutableState<Boolean>,
    private val creatingState: MutableState<Boolean>,
    private val router: Router,
    private val actions: LoanActionState,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(pullToRefreshBox: BoxScope) {
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier =
                Modifier
                    .fillMaxSize(),
        ) {
            // Fixed string keys keep each header row's state when rows above it appear or vanish.
            item(key = "totals") { LoansListTotalsItem(totalsState = totalsState) }
            val t = totalsState.value
            // Totals that have not loaded yet count as zero, so the pending row stays hidden until
            // they arrive.
            val pendingAck = t?.pendingAck ?: 0L
            if (pendingAck > 0L) {
                item(key = "pending") { LoansListPendingItem(pendingAck = pendingAck, colors = colors) }
            }
            item(key = "tabs") { LoansListTabsItem(tabState = tabState, totalsState = totalsState) }
            item(key = "section") { LoansListSectionItem(colors = colors, tabState = tabState) }
            if (errState.value != null) {
                item(key = "err") { LoansListErrorItem(errState = errState, scope = scope, tabState = tabState, seqState = seqState, dataState = dataState, totalsState = totalsState, refreshingState = refreshingState) }
            }
            val loans = dataState.value?.loans
            when {
                // The loading row shows only before any list arrives; once an error is set with no
                // list, only the error row remains.
                loans == null && errState.value == null -> {
                    item(key = "loading") { LoansListLoadingItem() }
                }

                // An empty list gets its own row, so this branch must stay before the next one,
                // which would otherwise render nothing.
                loans != null && loans.isEmpty() -> {
                    item(key = "empty") { LoansListEmptyItem(tabState = tabState, creatingState = creatingState) }
                }

                loans != null -> {
                    // Rows are keyed by loan id, and LazyColumn rejects duplicate keys, so ids
                    // must be unique within the list.
                    items(
                        loans,
                        key = { it.id },
                    ) { loan -> LoansListItemContent(loan = loan, router = router, actions = actions) }
                }
            }
        }
    }
}
