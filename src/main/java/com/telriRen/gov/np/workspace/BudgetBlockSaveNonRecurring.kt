package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState

/** Saves a zero limit with the recurring flag flipped, then closes the editor. */
internal suspend fun budgetBlockSaveNonRecurring(
    status: BudgetStatus,
    ws: WsCtx,
    monthState: MutableState<String>,
    editingState: MutableState<String?>,
) {
    budgetBlockSave(ws, monthState, status.category, 0L, !status.recurring)
    // Closing waits for the save; if the save throws, the editor stays open.
    editingState.value = null
}
