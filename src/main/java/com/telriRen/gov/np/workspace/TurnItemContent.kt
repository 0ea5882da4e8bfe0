package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

/**
 * Content for one turn row; items must be the list the lazy list was sized from.
 */
private class TurnItemContent(
    private val items: List<Turn>,
    private val hasAddon: (Turn) -> Boolean,
    private val onAddAddon: (Turn) -> Unit,
    private val ws: WsCtx,
    private val state: BotPanelState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val turn = items[index]
        TurnView(
            t = turn,
            hasAddon = hasAddon,
            onAddAddon = onAddAddon,
            canEdit = ws.canEdit,
            onUndo = UndoTurnAction(turn, state, scope, ws),
        )
    }
}
