/*
 * Maps each home-grid index to a content type by looking the index up in a mixed item list and
 * applying the per-item function.
 */
package com.telriRen.gov.np.ui.screens

internal class MarketHomeContentType: (Int) -> Any? {
    private val contentType: (Any) -> Any?

    private val items: kotlin.collections.List<Any>

    constructor(
        contentType: (Any) -> Any?,
        items: kotlin.collections.List<Any>
    ) {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
