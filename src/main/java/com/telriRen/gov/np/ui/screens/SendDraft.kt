package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.ChatWire
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ReplyDraft
import com.telriRen.gov.np.ui.components.LongText
import com.telriRen.gov.np.ui.effects.SendFx
import com.telriRen.gov.np.ui.effects.withSendFx
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nc2app.Nc2

internal suspend fun sendDraft(target: ChatRowModel, body: String, nc2Reply: String?, notConnected: MutableState<Boolean>, composerError: MutableState<String?>) {
    val res = Nc2.sendText(target.peerId, body, reply = nc2Reply)
    // Only the not_connected failure sets the flag. Other failures leave it unchanged.
    if (res is Nc2.SendResult.Failed && res.reason == "not_connected") notConnected.value = true
    if (res is Nc2.SendResult.Failed && res.reason == Nc2.FAIL_TOO_LONG) composerError.value = LongText.TOO_LONG_MESSAGE
}

/**
 * Sends the composer draft (with [fx] and the reply being drafted) to [model]: over NC-2 when secure
 * messaging is active, else over the socket with an optimistic bubble; then clears the composer.
 */
internal fun sendDraft(
    model: ChatRowModel?,
    scope: CoroutineScope,
    optimisticIds: MutableSet<String>,
    bubbles: SnapshotStateList<UiBubble>,
    me: String,
    draft: MutableState<String>,
    replyDraft: MutableState<ReplyDraft?>,
    byKey: Map<String, ChatMsg>,
    composerError: MutableState<String?>,
    urgentArmed: MutableState<Boolean>,
    notConnected: MutableState<Boolean>,
    fx: SendFx?,
) {
    val target = model ?: return
    val text = draft.value.trim()
    if (text.isEmpty()) return
    // The composer clears this error once the draft is back within 8000 characters.
    if (text.length > 8000) { composerError.value = "This message is too long. Send it as a file instead."; return }
    val body = withSendFx(text, fx)
    when (sendMode()) {
        SendMode.Secure -> {
            // Only a secure message can be quoted by id.
            val nc2Reply = replyDraft.value?.let { byKey[it.key] }?.takeIf { it.nc2 }?.id
            scope.launch { sendDraft(target, body, nc2Reply, notConnected, composerError) }
        }
        SendMode.Legacy -> {
            val id = UUID.randomUUID().toString()
            // A plain message quotes by the reply wrapper in its body.
            val wire = replyDraft.value?.let { ChatWire.wrapReply(it.key, body) } ?: body
            optimisticIds.add(id)
            bubbles.add(UiBubble(id, wire, false, false, "✓ sent", urgent = urgentArmed.value, from = me))
            Realtime.send(target.peerId, wire, urgent = urgentArmed.value, clientId = id)
        }
        SendMode.Blocked -> { Connections.notify("Secure messaging isn't ready on this phone yet"); return }
    }
    draft.value = ""
    replyDraft.value = null
    urgentArmed.value = false
}
