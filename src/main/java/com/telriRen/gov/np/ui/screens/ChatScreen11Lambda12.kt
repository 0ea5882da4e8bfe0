/*
 * Function object with no arguments that holds a chat message and UI handles (view, scope, state,
 * focus requester, keyboard controller) and, when invoked, passes all of them to
 * ChatScreen11.onMsgAction, returning its result.
 */
package com.telriRen.gov.np.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.CoroutineScope

class ChatScreen11Lambda12(
    val msg: ChatMsg,
    val action: Function1<*, *>,
    val view: View,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val requester: FocusRequester,
    val controller: SoftwareKeyboardController,
) : () -> Any? {
    override fun invoke(): Any? =
        ChatScreen11.onMsgAction(msg, action, view, scope, state, requester, controller)
}
