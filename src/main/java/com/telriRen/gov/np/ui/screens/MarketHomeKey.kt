/*
 * Gives the home grid a key for each index by applying the stored key function to the item at that
 * index.
 */
package com.telriRen.gov.np.ui.screens

internal class MarketHomeKey: (Int) -> Any {
    private val key: (Any) -> Any

    private val items: kotlin.collections.List<Any>

    constructor(key: (Any) -> Any, items: kotlin.collections.List<Any>) {
        this.key = key
        this.items = items
    }

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
