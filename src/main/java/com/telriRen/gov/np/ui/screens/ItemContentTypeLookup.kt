package com.telriRen.gov.np.ui.screens

/**
 * Maps a grid index to the content type of the item at that index.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Null items reach contentType unchanged; an out-of-range index throws.
        return contentType(items[index])
    }
}
