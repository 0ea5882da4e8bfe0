/*
 * Shows MonthNav for a shared month state and writes picked months back into it.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/** Month pager shown in the budget header. */
internal class BudgetBlockMonthNav(private val monthState: MutableState<String>) {
    @Composable
    fun RowScope.Content() {
        val month by monthState
        // Keyed on monthState, one callback is kept until the state object changes.
        MonthNav(month, remember(monthState) { { monthState.value = it } })
    }
}
