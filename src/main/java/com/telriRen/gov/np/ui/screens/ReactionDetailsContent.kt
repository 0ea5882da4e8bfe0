/*
 * Shows who reacted to message m and lets the current user toggle their own reaction. Both the
 * toggle and dismissal clear reactionsFor, which closes the sheet. The many state holders are only
 * passed through to applyReaction, which applies the reaction to bubbles and meta for chatId.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ReactionDetailsSheet
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ReactionDetailsContent(
    m: ChatMsg,
    me: String,
    nameOf: (String) -> String,
    isGroup: Boolean,
    peerId: String,
    handle: MutableState<String?>,
    reactionsFor: MutableState<String?>,
    reactionsTab: MutableState<String?>,
    scope: CoroutineScope,
    bubbles: SnapshotStateList<UiBubble>,
    meta: MutableState<ChatRowModel?>,
    chatId: String,
    notConnected: MutableState<Boolean>,
) {
    val reactions = m.reactions
    // The tab that is open initially comes from reactionsTab, which this code only reads.
    val selectedTab = reactionsTab.value
    // Avatars are resolved only in one-to-one chats and only for peerId, which maps to
    // handle.value. Every other uid, and every uid in a group, gets null.
    val avatarOf: (String) -> String? = { uid ->
        if (!isGroup && uid == peerId) handle.value else null
    }
    // Toggling delegates to applyReactionAndClose and passes it a close lambda that clears
    // reactionsFor.
    val onToggleReaction: () -> Unit = {
        applyReactionAndClose(
            msg = m, me = me, scope = scope, bubbles = bubbles, meta = meta,
            chatId = chatId, notConnected = notConnected, close = { reactionsFor.value = null },
        )
    }
    val onDismiss: () -> Unit = { reactionsFor.value = null }

    ReactionDetailsSheet(
        reactions = reactions,
        me = me,
        nameOf = nameOf,
        avatarOf = avatarOf,
        selectedTab = selectedTab,
        onToggleReaction = onToggleReaction,
        onDismiss = onDismiss,
    )
}

/** React to [msg] (the reaction sheet's target) then close the sheet. */
private fun applyReactionAndClose(
    msg: ChatMsg,
    me: String,
    scope: CoroutineScope,
    bubbles: SnapshotStateList<UiBubble>,
    meta: MutableState<ChatRowModel?>,
    chatId: String,
    notConnected: MutableState<Boolean>,
    close: () -> Unit,
) {
    // Always passes null and true as the last two arguments, so the sheet's toggle takes one fixed
    // path through applyReaction.
    applyReaction(me, scope, bubbles, meta, chatId, notConnected, msg, null, true)
    // Runs only after applyReaction has returned, so the sheet stays open while that call runs.
    close()
}
