package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Row content for listing index p2. Tapping the row sends that listing's id to onOpen.
 */
internal class MarketListingItem(private val items: List<MarketApi.Listing>, private val onOpen: Function1<String, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {

        // p2 must be below items.size, or get throws.
        val l = items.get(p2)
        // A composable lambda runs as (Composer, Int) -> Unit, so the row is emitted into the given composer
        val content: @Composable () -> Unit = {
            ListingRow(l) {
                onOpen.invoke(l.id)
            }
        }
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(p3, 0)
    }
}
