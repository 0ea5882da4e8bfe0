/*
 * Asks the server to toggle comments for the current video, then stores the merged result, passes
 * it to onUpdate and shows a snackbar.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun updateCommentsEnabled(
    state: MutableState<JhalakApi.Video>,
    want: Boolean,
    onUpdate: (JhalakApi.Video) -> Unit,
    onSnack: (String) -> Unit,
) {
    // On failure, state stays unchanged and onSnack gets the error message or a fallback.
    runCatching { JhalakApi.setCommentsEnabled(state.value.id, want) }
        .onSuccess {
            // Keep the locally known counts and viewer state over the server's copy
            state.value = it.copy(counts = state.value.counts, viewer = state.value.viewer)
            // onUpdate receives the merged video, not the raw server reply.
            onUpdate(state.value); onSnack(if (want) "Comments turned on" else "Comments turned off")
        }
        .onFailure { onSnack(it.message ?: "Couldn't update.") }
}
