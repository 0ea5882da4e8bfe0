/*
 * Draws the lazy-list row at index by fetching that reactor from items and passing it to
 * ReactorRow.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.Api

@Composable
private fun LazyItemScope.ReactorsItemContent(
    index: Int, items: List<Api.StatusReactor>, pal: RxPalette,
) {
    val r = items[index]
    ReactorRow(r, pal)
}
