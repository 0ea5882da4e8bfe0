/*
 * Maps a list index to its item's computed content type.
 */
package com.telriRen.gov.np.ui.screens

class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
