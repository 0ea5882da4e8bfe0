/*
 * Deletes the current clip through JhalakApi, then reports the outcome with onSnack and calls
 * onRemove only on success.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

class ClipPageDeleteAction(
    private val vState: MutableState<JhalakApi.Video>,
    private val onSnack: (String) -> Unit,
    private val onRemove: (String) -> Unit
) {
    suspend fun delete() {
        val id = vState.value.id
        // If the exception carries no message, a fixed fallback text is shown instead.
        runCatching { JhalakApi.delete(id) }
            .onSuccess { onSnack("Deleted."); onRemove(vState.value.id) }
            .onFailure { onSnack(it.message ?: "Couldn't delete.") }
    }
}
