/*
 * Looks up the RenderItem at an index and returns its content type.
 */
package com.telriRen.gov.np.ui.chat

class ItemContentTypeFunction(
    val contentType: (RenderItem?) -> Any?,
    val items: List<RenderItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
