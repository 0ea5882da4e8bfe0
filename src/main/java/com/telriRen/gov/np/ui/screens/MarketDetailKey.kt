/*
 * Maps a list index to an item key by applying the stored key function to the photo at that index.
 */
package com.telriRen.gov.np.ui.screens

internal class MarketDetailKey: (Int) -> Any {
    private val key: (Any) -> Any

    private val items: kotlin.collections.List<MarketApi.Photo>

    constructor(key: (Any) -> Any, items: kotlin.collections.List<MarketApi.Photo>) {
        this.key = key
        this.items = items
    }

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
