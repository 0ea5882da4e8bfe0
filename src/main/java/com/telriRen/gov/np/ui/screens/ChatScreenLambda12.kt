/*
 * One-argument function object that holds an action and UI handles and, when invoked, casts its
 * argument to ChatMsg and forwards everything to handleChatMsg; null or any non-ChatMsg argument
 * makes the cast throw.
 */
package com.telriRen.gov.np.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.CoroutineScope

class ChatScreenLambda12(
    val action: Function1<*, *>,
    val view: View,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val requester: FocusRequester,
    val controller: SoftwareKeyboardController,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        handleChatMsg(action, view, scope, state, requester, controller, p1 as ChatMsg)
}
