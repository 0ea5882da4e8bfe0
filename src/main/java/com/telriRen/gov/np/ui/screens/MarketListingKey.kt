/*
 * Maps a lazy-list index to its key by applying key to items[p1].
 */
package com.telriRen.gov.np.ui.screens

internal class MarketListingKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items.get(p1))
    }
}
