/*
 * Shows a loan's instalment schedule as one DetailSection holding an InstalmentRow per entry, as a
 * lazy list item.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal class ScheduleItem(
    private val loan: Loan,
) {
    @Composable
    fun Content(lazyItemScope: LazyItemScope) {
        return DetailSection(nl("Schedule", "तालिका", "अनुसूची")) {
            // Entries appear in loan.schedule order.
            loan.schedule.forEach { row ->
                InstalmentRow(row = row)
            }
        }
    }
}
