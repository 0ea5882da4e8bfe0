/*
 * Shows the info sheet for message m, naming the sender and clearing infoFor on dismiss.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.MessageInfoSheet

@Composable
fun MessageInfoContent(
    byKey: Map<String, ChatMsg>,
    m: ChatMsg,
    senderLabel: (ChatMsg) -> String,
    peerLabel: String,
    infoFor: MutableState<ChatMsg?>,
) {
    // Prefers the copy stored in byKey under m.key and falls back to m itself when the key is
    // absent.
    val msg = byKey[m.key] ?: m
    // Incoming messages are named through senderLabel and all others get peerLabel.
    val senderName = if (m.incoming) senderLabel(m) else peerLabel
    val onDismiss: () -> Unit = { infoFor.value = null }

    MessageInfoSheet(
        msg = msg,
        senderName = senderName,
        onDismiss = onDismiss,
    )
}
