package com.telriRen.gov.np.ui.screens

/** Content-type lambda for a lazy list: maps an index to the content type of the element there. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items on each call; an index outside items throws.
     */
    override fun invoke(it: Int): Any? = contentType.invoke(items[it])
}
