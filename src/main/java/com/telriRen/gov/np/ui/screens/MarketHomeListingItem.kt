package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class MarketHomeListingItem: @Composable LazyGridItemScope.(Int) -> Unit {
    private val items: kotlin.collections.List<MarketApi.Listing>

    private val onOpen: (String) -> Unit

    constructor(
        items: kotlin.collections.List<MarketApi.Listing>,
        onOpen: (String) -> Unit
    ) {
        this.items = items
        this.onOpen = onOpen
    }

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val l = items[index]
        // The open callback receives the listing id, not its index.
        ListingRow(l, { onOpen(l.id) })
    }
}
