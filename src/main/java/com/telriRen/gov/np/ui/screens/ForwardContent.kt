/*
 * Shows the forward sheet for message m. It lists every directory chat except the one whose peerId
 * matches targetMeta, and previews the message snippet. Picking a target or dismissing clears
 * forwardFor, which closes the sheet.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ForwardSheet
import com.telriRen.gov.np.ui.chat.snippet
import kotlinx.coroutines.CoroutineScope

@Composable
fun ForwardContent(
    m: ChatMsg,
    forwardFor: MutableState<ChatMsg?>,
    directory: MutableState<List<ChatRowModel>>,
    targetMeta: ChatRowModel?,
    scope: CoroutineScope,
) {
    // Reads directory.value during composition, so the target list is rebuilt whenever the
    // directory state changes.
    val targets = directory.value
        .filter { room -> room.peerId != targetMeta?.peerId }
    val preview = m.snippet()
    // Clears forwardFor before calling forward, so the sheet closes without waiting for whatever
    // forward does with scope.
    val onForwardTo: (ChatRowModel) -> Unit = { room ->
        forwardFor.value = null
        forward(scope, m, room)
    }
    val onDismiss: () -> Unit = { forwardFor.value = null }

    ForwardSheet(
        targets = targets,
        preview = preview,
        onForwardTo = onForwardTo,
        onDismiss = onDismiss,
    )
}
