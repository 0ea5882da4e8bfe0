/*
 * When invoked, writes its document into the shared Compose state, which recomposes anything
 * reading that state.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState

internal class ConfirmAction(private val doc: WsDoc, private val confirmState: MutableState<WsDoc?>) : () -> Unit {
    override fun invoke() {
        this.confirmState.value = this.doc
    }
}
