/*
 * Turns an index-and-item key function into an index-only key lookup.
 */
package com.telriRen.gov.np.ui.notes

internal class ItemKey(val key: (Int, Any) -> Any, val items: List<Any>) : (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
