/*
 * Turns an item-based span function into the index-based form a lazy grid asks for. It passes the
 * span scope through together with items[p2], and an index outside the list throws.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class MarketTileSpan(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1, items.get(p2))
    }
}
