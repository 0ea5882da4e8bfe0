package com.telriRen.gov.np.ui.screens.jhalak

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** A Home strip entry's tap: opens Jhalak on the stories viewer at [index] of [viewerTray], as the tray's StoriesTrayOpen does. */
internal class JhalakHomeStripClickHandler(
    private val viewerTray: List<JhalakApi.TrayEntry>,
    private val index: Int,
    private val mine: JhalakApi.TrayEntry?,
    private val router: Router,
) : () -> Unit {
    override fun invoke() {
        // Jhalak's stack starts over at its home, so back from the viewer lands there.
        JhalakNav.reset(JRoute.Stories(viewerTray, index))
        router.go(Screen.Jhalak)
    }
}
