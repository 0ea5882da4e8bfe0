/*
 * Adapts a key function that takes an item into a key lookup by index over the given list.
 */
package com.telriRen.gov.np.browser

class ReaderPaneItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
