/*
 * Same index-to-key mapping as ItemKeyLookup, applying key to items[index].
 */
package com.telriRen.gov.np.smsimport

internal class SecondItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
