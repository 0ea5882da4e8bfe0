/*
 * Wraps createWorkspace as a no-argument callback. It captures one template together with the
 * coroutine scope, the busy and error states and the router, so a card can start creation without
 * knowing about them.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router

import kotlinx.coroutines.CoroutineScope

internal class CreateTemplateAction(
    private val template: WsTemplate,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val err: MutableState<String?>,
    private val router: Router
) : () -> Unit {
    override fun invoke() {
        createWorkspace(this.scope, this.busy, this.err, this.router, this.template)
    }
}
