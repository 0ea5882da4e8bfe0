/*
 * Binds one turn, panel state, scope and workspace into a no-argument undo callback.
 */
package com.telriRen.gov.np.workspace

import kotlinx.coroutines.CoroutineScope

internal class UndoTurnAction(
    private val turn: Turn,
    private val state: BotPanelState,
    private val scope: CoroutineScope,
    private val ws: WsCtx,
) : () -> Unit {
    override fun invoke() {
        undo(state, scope, ws, turn)
    }
}
