package com.telriRen.gov.np.ui.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ReplyDraft
import com.telriRen.gov.np.ui.chat.snippet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* Chat-thread actions: accept / decline a message request, continue with a peer's new key, start a reply. */

/** Accepts the chat's message request; a failure is shown as a notice. */
internal suspend fun acceptRequest(targetMeta: ChatRowModel?, chatId: String, notConnected: MutableState<Boolean>) {
    val err = ChatSafety.acceptRequest(requestThread(targetMeta, chatId))
    if (err != null) Connections.notify(err) else notConnected.value = false
}

/** Deletes the chat's message request and leaves the thread for the chat list. */
internal suspend fun declineRequest(targetMeta: ChatRowModel?, chatId: String, router: Router) {
    val err = ChatSafety.deleteRequest(requestThread(targetMeta, chatId))
    if (err != null) Connections.notify(err) else router.go(Screen.Home)
}

/** Continues messaging the peer with their new device key. */
internal suspend fun confirmNewKey(targetMeta: ChatRowModel) {
    Nc2.acceptNewKey(targetMeta.peerId)
}

/** Starts a reply to [msg]: fills the reply draft, then focuses the composer and opens the keyboard. */
internal fun chatScreenStartReply(
    senderLabel: (ChatMsg) -> String,
    view: View,
    scope: CoroutineScope,
    replyDraft: MutableState<ReplyDraft?>,
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    msg: ChatMsg,
) {
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    replyDraft.value = ReplyDraft(msg.key, senderLabel(msg), msg.snippet())
    scope.launch {
        runCatching { focus.requestFocus() }
        keyboard?.show()
    }
}

// The pending request for this chat: by thread or public id, as the composer bar finds it.
private fun requestThread(targetMeta: ChatRowModel?, chatId: String): String =
    ChatSafety.requests.firstOrNull {
        it.thread == chatId || it.publicId == chatId || (targetMeta != null && it.thread == targetMeta.peerId)
    }?.thread ?: chatId
