/*
 * Builds the participant list for the open thread and shows it, with the messages and row
 * metadata, in ChatDetailsDialog. The list is cached with remember and rebuilt when the target,
 * the message count, the current user's handle or the handle state changes. The search and details
 * callbacks only set the caller's MutableState flags.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.ui.chat.ChatDetailsDialog
import com.telriRen.gov.np.ui.chat.ChatMsg
import com.telriRen.gov.np.ui.chat.ChatParticipant

/** The chat details dialog of the open thread, with its participants. */
@Composable
internal fun ChatDetailsForThread(
    msgs: List<ChatMsg>,
    targetMeta: ChatRowModel,
    isGroup: Boolean,
    searchOpen: MutableState<Boolean>,
    showDetails: MutableState<Boolean>,
    handle: MutableState<String?>,
    me: String,
    router: Router,
    legacySnapshot: List<UiBubble>,
    nameOf: (String) -> String
) {
    // Only the message count is a key, so a list replaced by another of the same size does not
    // rebuild the participants.
    val size = msgs.size
    val myHandle = ChatSafety.myHandle
    val s = handle.value
    val participants = remember(targetMeta, size, myHandle, s) {
        val displayName = router.displayName
        // A blank router display name falls back to "You" for the current user's entry, which is
        // always first in the list.
        val s2 = if (displayName.isBlank()) "You" else displayName
        val myHandle = ChatSafety.myHandle
        val participant = ChatParticipant(me, s2, myHandle, true)
        if (!isGroup) {
            // A one-to-one thread always has exactly two entries: the current user and the peer
            // from targetMeta, with the current handle value.
            listOf(participant, ChatParticipant(targetMeta.peerId, targetMeta.name, handle.value, false))
        } else {
            // Group members are the distinct senders of incoming messages, other than me.
            val list = msgs
            val result = list.filter { next -> next.incoming }
            val x = result.map { chatMsg -> chatMsg.senderId }
            val list2 = x.distinct()
            // Blank ids, the current user's id and the literal id "peer" are dropped; for example,
            // incoming senders a, a, me and "" leave just a.
            val result2 = list2.filter { str -> str.isNotEmpty() && str != me && str != "peer" }
            val y = result2.map { str2 ->
                val bubble = legacySnapshot.firstOrNull { uiBubble -> uiBubble.from == str2 }
                // The first legacy bubble from that sender supplies the name; nameOf is used when
                // no bubble matches or its fromName is null.
                val fromName: String = bubble?.fromName ?: nameOf(str2)
                ChatParticipant(str2, fromName, null, false)
            }
            listOf(participant) + y
        }
    }
    ChatDetailsDialog(
        isGroup = isGroup,
        peerId = targetMeta.peerId,
        name = targetMeta.name,
        handle = handle.value,
        initials = targetMeta.initials,
        participants = participants,
        msgs = msgs,
        onOpenPerson = if (!isGroup) ({ router.openPerson(targetMeta.peerId) }) else null,
        onSearch = remember(searchOpen) { {
            searchOpen.value = true
        } },
        onDetails = remember(showDetails) { {
            showDetails.value = false
        } }
    )
}
