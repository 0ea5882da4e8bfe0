/*
 * Draws the listing at index p2 as a ListingRow, and a tap passes that listing's id to onOpen.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MarketListingItem(items: List<MarketApi.Listing>, p2: Int, onOpen: Function1<String, Unit>) {
    val l = items.get(p2)
    ListingRow(l) {
        onOpen.invoke(l.id)
    }
}
