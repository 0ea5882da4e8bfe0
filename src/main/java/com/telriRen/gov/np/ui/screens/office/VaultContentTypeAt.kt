/*
 * Index-based wrapper: returns typeFn applied to items[i].
 */
package com.telriRen.gov.np.ui.screens.office

internal class VaultContentTypeAt(private val typeFn: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = typeFn(items[i])
}
