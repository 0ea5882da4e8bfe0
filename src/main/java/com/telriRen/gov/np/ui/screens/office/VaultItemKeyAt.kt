/*
 * Turns an item key function into an index one: keyFn(items[i]).
 */
package com.telriRen.gov.np.ui.screens.office

internal class VaultItemKeyAt(private val keyFn: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = keyFn(items[i])
}
