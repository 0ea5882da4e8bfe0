package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState

/** Saves a limit for a newly added category and closes the add form. */
internal suspend fun budgetBlockSaveCustom(
    ws: WsCtx,
    monthState: MutableState<String>,
    addingState: MutableState<Boolean>,
    amount: Long,
    recurring: Boolean,
    category: String?,
) {
    // A null category throws NullPointerException here, before saving, and the form stays open.
    budgetBlockSave(ws, monthState, category!!, amount, recurring)
    addingState.value = false
}
