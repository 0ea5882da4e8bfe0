/*
 * Maps a list index to a content type by applying the stored function to the photo at that index.
 */
package com.telriRen.gov.np.ui.screens

internal class MarketDetailContentType: (Int) -> Any? {
    private val contentType: (Any) -> Any?

    private val items: kotlin.collections.List<MarketApi.Photo>

    constructor(contentType: (Any) -> Any?, items: kotlin.collections.List<MarketApi.Photo>) {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(index: Int): Any? {
        // An index outside the photo list throws.
        return contentType(items[index])
    }
}
