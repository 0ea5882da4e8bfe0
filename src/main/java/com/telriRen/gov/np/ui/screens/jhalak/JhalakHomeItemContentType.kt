/*
 * Turns an index into its item's content type by applying typeOf to that item.
 */
package com.telriRen.gov.np.ui.screens.jhalak

private class JhalakHomeItemContentType(private val typeOf: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = typeOf(items[i])
}
