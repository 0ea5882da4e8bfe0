/*
 * Shows the turn at index as one lazy list entry, passing the add-on callbacks and the workspace's
 * edit permission on to TurnView.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TurnItemContent(
    items: List<Turn>,
    index: Int,
    hasAddon: (Turn) -> Boolean,
    onAddAddon: (Turn) -> Unit,
    ws: WsCtx,
    state: BotPanelState,
    scope: CoroutineScope,
) {
    val turn = items[index]
    TurnView(
        t = turn,
        hasAddon = hasAddon,
        onAddAddon = onAddAddon,
        canEdit = ws.canEdit,
        onUndo = UndoTurnAction(turn, state, scope, ws),
    )
}
