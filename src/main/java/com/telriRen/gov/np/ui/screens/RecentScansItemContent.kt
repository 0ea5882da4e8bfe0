/*
 * Renders one recent-scan cell by taking the file at the given index from the captured list and
 * passing it to RecentScanCell.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.Api

/** Lazy list cell content (`LazyItemScope` + index). */
class RecentScansItemContent(
    private val items: List<Api.VaultFile>,
) {
    @Composable
    fun Content(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the lazy list has to be sized from this same list or
        // this lookup throws.
        val file = items[index]
        RecentScanCell(file)
    }
}
