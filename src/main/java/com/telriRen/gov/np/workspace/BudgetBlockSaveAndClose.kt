package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState

/** Saves the limit for the edited envelope's category and closes the editor. */
internal suspend fun budgetBlockSaveAndClose(
    status: BudgetStatus,
    ws: WsCtx,
    monthState: MutableState<String>,
    editingState: MutableState<String?>,
    amount: Long,
    recurring: Boolean,
) {
    budgetBlockSave(ws, monthState, status.category, amount, recurring)
    // The editor closes only after the save returns; a thrown save leaves it open.
    editingState.value = null
}
