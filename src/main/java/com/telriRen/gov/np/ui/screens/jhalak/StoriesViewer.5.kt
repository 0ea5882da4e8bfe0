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
    // The busy flag is set before the coroutine is launched, so it is already true by the next
    // recomposition, before sendReply has run.
    setFlag(replyBusy, true)
    scope.launch {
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

@Composable
private fun SeenBySheet(storyId: String) {
    // Fetches the story's viewers once per storyId; shows the error, a spinner,
    // an empty note or the list of viewers.
    val state = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<JhalakApi.StoryViewers?>(null) }
    val error = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Keyed on storyId, so a new story cancels the running fetch and starts another.
    androidx.compose.runtime.LaunchedEffect(storyId) {
        runCatching { JhalakApi.storyViewers(storyId) }
            .onSuccess { state.value = it }
            .onFailure { error.value = it.message }
    }
    // Takes at most 60% of the available height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6f)
            .navigationBarsPadding(),
    ) {
        // The header has no count while loading or after a failure; a count of 1 reads "Seen by 1
        // person", any other count uses the plural.
        Text(
            text = when (val v = state.value) {
                null -> "Seen by"
                else -> if (v.count == 1L) "Seen by 1 person" else "Seen by ${fmtCount(v.count)} people"
            },
            color = Jx.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
        androidx.compose.material3.HorizontalDivider(color = Jx.line)
        // The error branch is checked first because a failed fetch leaves state null, and testing
        // state first would show the spinner for good.
        when {
            error.value != null -> Text(
                error.value!!,
                color = Jx.ink3,
                modifier = Modifier.padding(20.dp),
            )
            state.value == null -> Box(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    color = Jx.green,
                    strokeWidth = 2.dp,
                )
            }
            // Reached only with state non-null, since the branch above takes null.
            state.value!!.viewers.isEmpty() -> Text(
                "No one has seen this yet.",
                color = Jx.ink3,
                modifier = Modifier.padding(20.dp),
            )
            else -> androidx.compose.foundation.lazy.LazyColumn {
                val rows = state.value!!.viewers
                // LazyColumn keys must be unique, so two viewers with the same user_id would make
                // Compose throw.
                items(rows, key = { it.user.user_id }) { viewer ->
                    StoryViewerRow(viewer)
                }
            }
        }
    }
}
