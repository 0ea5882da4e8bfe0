/*
 * Adapts a per-item key lambda to a lookup by index over items.
 */
package com.telriRen.gov.np.ui.screens.jhalak

internal class SoundItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
