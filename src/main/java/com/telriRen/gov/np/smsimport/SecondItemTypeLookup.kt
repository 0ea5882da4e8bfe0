/*
 * Same index-to-content-type mapping as ItemTypeLookup, applying contentType to items[index].
 */
package com.telriRen.gov.np.smsimport

internal class SecondItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
