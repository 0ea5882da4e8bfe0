/*
 * Confirm button of the unsend dialog: a click clears unsendFor and, when a chat row is known,
 * launches the unsend of msg in the given scope.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The unsend dialog's confirm button: unsends [msg]. */
@Composable
internal fun UnsendConfirmButton(
    targetMeta: ChatRowModel?,
    unsendFor: MutableState<ChatMsg?>,
    scope: CoroutineScope,
    msg: ChatMsg,
    colors: ChatColors
) {
    TextButton(onClick = { unsend(targetMeta, unsendFor, scope, msg) }) { UnsendLabel(colors) }
}

private fun unsend(model: ChatRowModel?, unsendFor: MutableState<ChatMsg?>, scope: CoroutineScope, msg: ChatMsg) {
    // The state is reset first, so unsendFor is cleared even when model is null and no unsend is
    // launched.
    unsendFor.value = null
    if (model != null) {
        // Runs in the caller's scope so the suspending two-argument unsend does not block the
        // click handler.
        scope.launch { unsend(model, msg) }
    }
}
