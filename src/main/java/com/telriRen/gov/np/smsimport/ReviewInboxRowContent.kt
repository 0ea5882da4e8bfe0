/*
 * Builds the header row above the review list. It shows a count of all inbox items and, when at
 * least one item is not a transfer, a button that adds every such item in a single call. Each item
 * is added under its own suggested kind. The button reads the shared busy flag and stays disabled
 * while it is true.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

/** “N found in your SMS” summary + add-all row. Transfers are left out of the add-all set. */
@Composable fun LazyItemScope.ReviewInboxRowContent(state: SmsImportState, colors: PaperColors, busy: MutableState<Boolean>, scope: CoroutineScope, context: Context, msg: MutableState<String>) {
    // Transfers are left out here but not in the count. For example, 5 items with 2 transfers show
    // "5 found" while the button adds 3.
    val suggested = state.inbox.filter { it.kind != "transfer" }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count uses the full inbox size, transfers included.
        Text(
            nl(state.inbox.size.toString() + " found in your SMS", "SMS मा " + state.inbox.size + " वटा भेटियो"),
            Modifier.weight(1f),
            color = colors.ink2,
            fontSize = 13.sp,
        )
        // The button is not shown at all when the inbox is empty or every item is a transfer.
        if (suggested.isNotEmpty()) {
            // Each item is paired with its own kind, so add-all accepts every suggestion
            // unchanged.
            TextButton(
                onClick = { addSuggestions(scope, busy, context, msg, suggested.map { it to it.kind }) },
                enabled = !busy.value,
            ) { AddAllButtonContent(colors) }
        }
    }
}
