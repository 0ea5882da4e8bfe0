/*
 * Turns a list index into that item's content type by applying contentType; out-of-range indices
 * throw.
 */
package com.telriRen.gov.np.smsimport

internal class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
