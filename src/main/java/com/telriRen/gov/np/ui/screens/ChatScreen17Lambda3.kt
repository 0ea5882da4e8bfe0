package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatMsg

internal class ChatScreen17Lambda3(
    private val unsendFor: MutableState<ChatMsg?>,
    private val colors: ChatColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on unsendFor so one click lambda is reused across recompositions while the state
        // object stays the same.
        val onClick = remember(unsendFor) {
            {
                // Cancel only clears the pending message; nothing is unsent.
                setUnsendFor(unsendFor, null)
            }
        }
        TextButton(onClick, content = ChatScreen17Lambda3Lambda2(colors))
    }
}
