/*
 * Turns a list index into that item's key; out-of-range indices throw.
 */
package com.telriRen.gov.np.smsimport

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
