/*
 * Starts a story reply from a click. sendReplyClick marks the reply as busy, then runs sendReply
 * on the given coroutine scope, passing the story, the reply text, focus handling and the state
 * holders for success, notice, connection need and busy. Small helpers read and write the
 * MutableState values these calls share.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.launch

private fun readText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

/**
 * Internal, so other files in the same module can set these flags too.
 */
internal fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sendReplyClick(
    scope: kotlinx.coroutines.CoroutineScope,
    replyBusy: androidx.compose.runtime.MutableState<Boolean>,
    story: JhalakApi.Video,
    replyText: androidx.compose.runtime.MutableState<String>,
    focus: androidx.compose.ui.focus.FocusManager,
    onFocus: (Boolean) -> Unit,
    replySentOk: androidx.compose.runtime.MutableState<Boolean>,
    replyNotice: androidx.compose.runtime.MutableState<String>,
    replyNeedConnect: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Set before the launch, so the flag is already true when the click returns, even before the
    // coroutine starts.
    setFlag(replyBusy, true)
    // launch returns at once, and the reply work is tied to the scope's lifetime.
    scope.launch {
        // sendReply gets the same replyBusy holder that was set above.
        sendReply(
            story = story,
            replyText = replyText,
            focus = focus,
            onFocus = onFocus,
            replySentOk = replySentOk,
            replyNotice = replyNotice,
            replyNeedConnect = replyNeedConnect,
            replyBusy = replyBusy,
        )
    }
}
