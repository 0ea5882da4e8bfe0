package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Item key for the Home tray: passes the index and its entry to [key]. */
internal class JhalakHomeStripKeyLambda(
    private val key: (Int, JhalakApi.TrayEntry) -> Any,
    private val items: List<JhalakApi.TrayEntry>,
) : (Int) -> Any {
    /**
     * Compose lazy lists reject duplicate keys, so key must give each entry a distinct value.
     */
    override fun invoke(i: Int): Any =
        key(i, items[i])
}
