/*
 * Decides how many columns each home-grid index spans by passing the span scope and the item at
 * that index to the stored function.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class MarketHomeSpan: (LazyGridItemSpanScope, Int) -> GridItemSpan {
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan

    private val items: kotlin.collections.List<Any>

    constructor(
        span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
        items: kotlin.collections.List<Any>
    ) {
        this.span = span
        this.items = items
    }

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed through so the function can read maxLineSpan.
        return span(scope, items[index])
    }
}
