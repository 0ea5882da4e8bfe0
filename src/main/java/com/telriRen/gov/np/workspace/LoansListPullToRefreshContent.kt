/*
 * Builds one lazy column from shared state holders: a totals strip, an optional
 * pending-acknowledgement row, tabs, a section title, an optional error row, then a loading, empty
 * or loan-row section. The items read these holders while composing, so writes to them, such as a
 * tab selection, recompose the list.
 */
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
@Composable
internal fun BoxScope.LoansListPullToRefreshContent(
    totalsState: MutableState<LoanTotals?>,
    colors: PaperColors,
    tabState: MutableState<String>,
    errState: MutableState<String?>,
    scope: CoroutineScope,
    seqState: MutableIntState,
    dataState: MutableState<LoanList?>,
    refreshingState: MutableState<Boolean>,
    creatingState: MutableState<Boolean>,
    router: Router,
    actions: LoanActionState,
) {
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier =
                Modifier
                    .fillMaxSize(),
        ) {
            // Fixed string keys keep each item's identity stable as the optional pending and error
            // rows appear or disappear.
            item(key = "totals") { LoanTotalsStrip(totalsState.value) }
            val t = totalsState.value
            // Null totals count as zero, so a pendingAck of 3 adds the pending row while 0 or null
            // totals leave it out.
            val pendingAck = t?.pendingAck ?: 0L
            if (pendingAck > 0L) {
                item(key = "pending") { LoansListPendingItem(pendingAck = pendingAck, colors = colors) }
            }
            // Selecting a tab writes the new value straight into tabState.
            item(key = "tabs") { LoanTabs(tabState.value, totalsState.value?.counts) { tabState.value = it } }
            item(key = "section") { LoansListTitle(colors, tabState) }
            if (errState.value != null) {
                item(key = "err") { LoansListError(scope, tabState, seqState, dataState, totalsState, errState, refreshingState) }
            }
            val loans = dataState.value?.loans
            // Loading shows only while loans are null and no error is set; with an error and null
            // loans, only the error row appears above.
            when {
                loans == null && errState.value == null -> {
                    item(key = "loading", content = ComposableSingletonsLoansScreenKt.lambda_1)
                }

                loans != null && loans.isEmpty() -> {
                    item(key = "empty") { LoansListEmptyState(tabState, creatingState) }
                }

                loans != null -> {
                    // Row keys come from each loan's id, and LazyColumn requires keys to be unique
                    // within the list.
                    items(
                        loans.size,
                        key = { loans[it].id },
                    ) { i -> LoansListRow(i, loans, router, actions) }
                }
            }
        }
    }
