/*
 * Renders one chat-list entry, picked by idx, and chooses a composable from the entry's kind. For
 * a message row, it finds the quoted message through byKey. It marks the row as highlighted when
 * highlightKey holds this message's key. It flags the arrival effect when freshSigs contains
 * sigOf(m). sigOf returns the row key, so freshSigs and byKey are matched on the same key that
 * highlightKey is compared with.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp

import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatListItem
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.DateSeparator
import com.telriRen.gov.np.ui.chat.MessageRow
import com.telriRen.gov.np.ui.chat.RowCallbacks
import com.telriRen.gov.np.ui.chat.SystemEventLine
import com.telriRen.gov.np.ui.chat.TypingBubble

import kotlinx.coroutines.CoroutineScope

// Item content of the chat list: renders each entry as a date separator, typing
// bubble, system line, notice or message row.
@Composable
internal fun LazyItemScope.ChatItemContent(
    items: List<ChatListItem>,
    colors: ChatColors,
    senderLabel: (ChatMsg) -> String,
    freshSigs: SnapshotStateList<String>,
    maxBubble: Dp,
    fxScale: Float,
    peerLabel: String,
    callbacks: RowCallbacks,
    coroutineScope: CoroutineScope,
    byKey: Map<String, ChatMsg>,
    highlightKey: MutableState<String?>,
    idx: Int,
) {
            // idx must be a valid index into items, or the lookup throws.
            when (val entry = items[idx]) {
                is ChatListItem.DateSep -> DateSeparator(entry.label)

                is ChatListItem.Typing -> TypingBubble()

                is ChatListItem.System -> SystemEventLine(entry.e)

                is ChatListItem.Notice -> Nc2NoticeItem(entry.m, AskOtherDevicesAction(coroutineScope), colors.dark)

                is ChatListItem.Msg -> {
                    val m = entry.m
                    // A null replyKey skips the lookup. A key missing from byKey also gives null,
                    // so the row shows no quote.
                    val repliedTo: ChatMsg? = m.replyKey?.let { byKey[it] }
                    // orEmpty turns a missing reply into "", so quotedName is never null.
                    val repliedToSender: String = repliedTo?.let { senderLabel(it) }.orEmpty()
                    // highlightKey holds a single key, so only the row whose key equals it is
                    // highlighted.
                    val isHighlighted: Boolean = highlightKey.value == m.key
                    // freshSigs is a snapshot list, so this row recomposes when the list changes,
                    // for example when this message's signature is added or removed.
                    val animate: Boolean = freshSigs.contains(sigOf(m))
                    // When showName is false, the sender label is never computed and an empty name
                    // is passed.
                    val senderName: String = if (entry.showName) senderLabel(m) else ""
                    // msg receives the replied-to message, not m. m itself reaches MessageRow
                    // inside item.
                    MessageRow(
                        item = entry,
                        msg = repliedTo,
                        quotedName = repliedToSender,
                        senderName = senderName,
                        highlighted = isHighlighted,
                        flag = animate,
                        maxWidth = maxBubble,
                        fxScale = fxScale,
                        peerName = peerLabel,
                        cb = callbacks,
                    )
                }
            }
}

/** The signature that marks a message as seen or fresh (for arrival effects): its row key. */
internal fun sigOf(m: ChatMsg): String = m.key
