package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// After 5s, clear the snackbar message and its undo action.
internal suspend fun undoSnackbarTimeout(
    snackMsg: MutableState<String?>,
    undoAction: MutableState<(suspend () -> Unit)?>,
) {
    // If the caller is cancelled during the wait, both values stay untouched.
    delay(5000)
    snackMsg.value = null
    undoAction.value = null
}
