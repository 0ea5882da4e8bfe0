/*
 * Adapts a content-type function that takes an item into a lookup by index over the given list.
 */
package com.telriRen.gov.np.browser

class ReaderPaneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list's range throws an IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
