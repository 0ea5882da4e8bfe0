/*
 * Adapts a per-item content-type lambda into an index-based one by looking up items[index].
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal class SoundItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
