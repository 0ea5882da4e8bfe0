/*
 * Maps a list index to its template and returns the lazy-list key that the key lambda gives for
 * it.
 */
package com.telriRen.gov.np.workspace

class KeyFunction(
    private val key: (WsTemplate) -> Any,
    private val items: List<WsTemplate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
