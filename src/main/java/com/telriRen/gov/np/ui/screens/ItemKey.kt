/*
 * Maps a list index to the key computed for that item.
 */
package com.telriRen.gov.np.ui.screens

class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
