package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreen17Lambda2(
    private val targetMeta: ChatRowModel?,
    private val unsendFor: MutableState<ChatMsg?>,
    private val scope: CoroutineScope,
    private val msg: ChatMsg,
    private val colors: ChatColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { unsend(targetMeta,unsendFor,scope,msg) }, content = ChatScreen17Lambda2Lambda2(colors))
    }

    private fun unsend(model: ChatRowModel?, unsendFor: MutableState<ChatMsg?>, scope: CoroutineScope, msg: ChatMsg) {
        // unsendFor is cleared first, so the dialog closes even when model is null and nothing
        // gets unsent.
        setUnsendFor(unsendFor, null)
        if (model != null) {
            // The unsend work runs in scope, so the click returns at once and its lifetime follows
            // scope, not this button.
            scope.launch(block = lambda@{
                ChatScreen17Lambda2Lambda1Lambda1Lambda1(model, msg)()
            })
        }
    }
}
