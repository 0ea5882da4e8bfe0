/*
 * One-argument function object that holds chat id, text, draft, message list and two states, casts
 * its argument to ChatMsg and passes all of them to sendChatMsg, returning its result.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.CoroutineScope

class ChatScreenLambda14(
    val chatId: String,
    val text: String,
    val scope: CoroutineScope,
    val messages: SnapshotStateList<*>,
    val pending: MutableState<*>,
    val draft: String,
    val sending: MutableState<*>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        sendChatMsg(chatId, text, scope, messages, pending, draft, sending, p1 as ChatMsg)
}
