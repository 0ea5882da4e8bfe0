package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

// Runs the undo action; on failure shows the failure message.
internal suspend fun runUndoAction(
    action: suspend () -> Unit,
    failMsg: String,
    snackMsg: MutableState<String?>,
) {
    // Any Throwable from the action is caught; the caller sees only the message.
    try { action() } catch (_: Throwable) { snackMsg.value = failMsg }
}
