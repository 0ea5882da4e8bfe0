/*
 * When invoked, asks the router to open the workspace for the captured document's id.
 */
package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.Router

internal class OpenWorkspaceAction(private val router: Router, private val doc: WsDoc) : () -> Unit {
    override fun invoke() {
        this.router.openWorkspace(this.doc.id)
    }
}
