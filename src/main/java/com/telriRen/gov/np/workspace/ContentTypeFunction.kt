/*
 * Maps a list index to its template, then applies the content-type lambda to that template.
 */
package com.telriRen.gov.np.workspace

class ContentTypeFunction(
    private val contentType: (WsTemplate) -> Any?,
    private val items: List<WsTemplate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
