/*
 * A callback that opens the captured document's workspace by its id through the router.
 */
package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.Router

internal class OpenRecentWorkspaceAction(private val router: Router, private val doc: WsDoc) : () -> Unit {
    override fun invoke() {
        this.router.openWorkspace(this.doc.id)
    }
}
