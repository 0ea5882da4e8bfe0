/*
 * Turns an index into its item's key via keyOf; the index must be within items.
 */
package com.telriRen.gov.np.ui.screens.jhalak

private class JhalakHomeItemKey(private val keyOf: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = keyOf(items[i])
}
