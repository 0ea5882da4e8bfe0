/*
 * Turns a list index into the key of the RenderItem there.
 */
package com.telriRen.gov.np.ui.chat

class ItemKeyFunction(
    val key: (RenderItem) -> Any,
    val items: List<RenderItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
