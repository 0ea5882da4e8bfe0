/*
 * Renders the listing at an index as a ListingRow whose click reports that listing's id to onOpen.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.MarketHomeListingItem(items: kotlin.collections.List<MarketApi.Listing>, onOpen: (String) -> Unit, index: Int) {
    val l = items[index]
    ListingRow(l, { onOpen(l.id) })
}
