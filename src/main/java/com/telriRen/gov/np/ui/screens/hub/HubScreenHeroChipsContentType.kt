/*
 * Turns a per-chip content-type function into an index lookup over items, the form lazy lists
 * take.
 */
package com.telriRen.gov.np.ui.screens.hub

class HubScreenHeroChipsContentType(
    private val contentType: (Pair<String, () -> Unit>) -> Any?,
    private val items: List<Pair<String, () -> Unit>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
