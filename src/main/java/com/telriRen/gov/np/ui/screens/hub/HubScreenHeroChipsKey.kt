/*
 * Maps a list index to its chip's key through items, for index-based lazy lists.
 */
package com.telriRen.gov.np.ui.screens.hub

class HubScreenHeroChipsKey(
    private val key: (Pair<String, () -> Unit>) -> Any,
    private val items: List<Pair<String, () -> Unit>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
