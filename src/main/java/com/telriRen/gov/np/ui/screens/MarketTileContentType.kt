/*
 * Turns an item-based contentType function into the index-based form a lazy grid asks for, by
 * looking up items[p1] first.
 */
package com.telriRen.gov.np.ui.screens

internal class MarketTileContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {

        return contentType.invoke(items.get(p1))
    }
}
