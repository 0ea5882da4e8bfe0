package com.telriRen.gov.np.ui.screens

/**
 * Maps a grid index to the key of the item at that index.
 */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An out-of-range index throws; lazy grids need a unique key per item.
        return key(items[index])
    }
}
