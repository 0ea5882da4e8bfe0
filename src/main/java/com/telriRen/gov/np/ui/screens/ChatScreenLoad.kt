/*
 * Opens one chat thread and wires it to live updates. It publishes the merged chat list, then
 * resolves the thread to a row model, falling back to a pending message request. If the thread
 * resolves, it registers realtime listeners for errors, typing, messages and reactions, and adds
 * each unsubscribe callback to unsubs for the caller to run later. It then fetches history and
 * rebuilds bubbles from it. If the thread does not resolve, it fetches the public profile and
 * marks the chat as not connected. Ids in optimisticIds mark local outgoing bubbles that the
 * server has not yet confirmed, and the message listener removes them once their echo arrives.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Chats
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.E2E
import com.telriRen.gov.np.core.Realtime
import java.util.UUID
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** First-load routine: unified chat list → resolve peer/request → handle lookup →
 *  subscribe realtime → fetch history. */
@Suppress("LongParameterList")
internal suspend fun CoroutineScope.loadChat(
    me: String,
    chatId: String,
    unsubs: MutableList<() -> Unit>,
    bubbles: SnapshotStateList<UiBubble>,
    ctx: Context,
    directory: MutableState<List<ChatRowModel>>,
    gatedName: MutableState<String>,
    handle: MutableState<String?>,
    notConnected: MutableState<Boolean>,
    meta: MutableState<ChatRowModel?>,
    optimisticIds: MutableSet<String>,
    peerTypingUntil: MutableLongState,
    hiddenReactor: (me: String, fromId: String) -> Boolean,
) {
    // The directory is published before resolution, so the list is set even when this thread is
    // not found in it.
    val threads = Chats.merged(me)
    directory.value = threads
    // This is a var because the request fallback below assigns it from inside a lambda.
    var model = Chats.find(threads, chatId)
    if (model == null) {
        // Not in the chat list yet: fall back to a pending message request for this thread.
        ChatSafety.requests.firstOrNull { it.thread == chatId || it.publicId == chatId }
            ?.let { r ->
                model = ChatRowModel(
                    r.thread,
                    r.displayName.ifBlank { r.handle.ifBlank { "Member" } },
                    null,
                    r.initials,
                    "bot",
                    "",
                    "",
                    true,
                    false,
                    0,
                    false,
                    false,
                    chatId,
                    r.thread,
                    true,
                    r.handle.ifBlank { null },
                )
            }
    }
    // A stable val lets every listener closure below capture a non-null model.
    val resolved = model
    if (resolved != null) {
        meta.value = resolved
        handle.value = resolved.handle
        // Only missing handles are fetched, and never for group or "singha" peers; launching keeps
        // the lookup from delaying listener registration.
        if (handle.value == null &&
            !resolved.peerId.startsWith("group.") && resolved.peerId != "singha"
        ) {
            launch { loadPeerHandle(resolved, handle) }
        }
        // Only these three error codes are handled; all others are ignored.
        unsubs.add(Realtime.onError { error, payload ->
            if (error != "not_connected" && error != "too_long" && error != "rate_limited") {
                return@onError
            }
            val to = str(payload, "to")
            val clientId = str(payload, "client_id")
            // The target bubble is chosen in this order. If client_id is set, the target is the
            // outgoing bubble with that id, or nothing. If "to" names another peer, nothing is
            // changed. Otherwise it is the last optimistic outgoing bubble not yet failed, else
            // the last outgoing bubble, else -1.
            val targetIdx = when {
                clientId.isNotEmpty() -> bubbles
                    .indexOfFirst { it.id == clientId && !it.incoming }.takeIf { it >= 0 }
                    ?: return@onError
                to.isNotEmpty() && to != resolved.peerId -> return@onError
                else -> bubbles
                    .indexOfLast {
                        !it.incoming && it.id in optimisticIds && it.failedReason == null
                    }
                    .takeIf { it >= 0 } ?: bubbles.indexOfLast { !it.incoming }
            }
            // The not-connected flag and the hint are still set when no bubble matched.
            if (error == "not_connected") {
                notConnected.value = true
                if (targetIdx >= 0) {
                    bubbles[targetIdx] = bubbles[targetIdx].copy(status = "Not delivered")
                }
                Connections.notify(Connections.notConnectedHint(resolved.name))
                return@onError
            }
            if (targetIdx < 0) return@onError
            // The server's message text is preferred; the fallback wording depends on the error
            // code.
            val serverText = str(payload, "message").ifBlank {
                if (error == "too_long")
                    "This message is too long. Send it as a file instead."
                else "You're sending messages too quickly. Please wait a moment."
            }
            bubbles[targetIdx] = bubbles[targetIdx].copy(
                status = null,
                failedReason = serverText,
                rateLimited = error == "rate_limited",
            )
        })
        unsubs.add(Realtime.onTyping { from ->
            if (from == resolved.peerId) {
                // The typing deadline is 6 seconds after the event, so an event at 1,000,000 ms
                // gives 1,006,000.
                peerTypingUntil.value = System.currentTimeMillis() + 6000L
            }
        })
        unsubs.add(Realtime.onMessage { m ->
            val isMine = if (resolved.peerId.startsWith("group.")) {
                m.groupId == resolved.peerId
            } else (m.from == me && m.to == resolved.peerId) || (m.from == resolved.peerId && m.to == me)
            // A message whose id is already shown is dropped, so repeated deliveries never
            // duplicate.
            if (!isMine || bubbles.any { it.id == m.id }) return@onMessage
            if (m.body == "Encrypted message. Update the app to read it." && sendMode() != SendMode.Legacy) return@onMessage
            val dec = E2E.decryptIfPossible(m.body, ctx)
            // Outgoing envelopes count as E2E even when this device cannot decrypt them.
            val isE2E = dec.e2e || (m.outgoing && E2E.isE2EEnvelope(m.body))
            // Own message echoed back: reconcile the server-assigned id onto
            // our optimistic bubble instead of appending a duplicate.
            if (m.outgoing) {
                // An echo is matched by decrypted text, taking the first match, so identical
                // pending texts are reconciled oldest first.
                val echo = bubbles.indexOfFirst {
                    it.id in optimisticIds && !it.incoming && it.body == dec.text
                }
                if (echo >= 0) {
                    optimisticIds.remove(bubbles[echo].id)
                    bubbles[echo] = bubbles[echo].copy(id = m.id)
                    return@onMessage
                }
            } else if (m.from == resolved.peerId) {
                // An incoming message from the peer ends their typing indicator at once.
                peerTypingUntil.value = 0L
            }
            bubbles.add(
                UiBubble(
                    id = m.id.ifEmpty { UUID.randomUUID().toString() },
                    body = dec.text, incoming = !m.outgoing, e2e = isE2E,
                    status = if (m.outgoing) "✓ sent" else null,
                    urgent = m.urgent,
                    ts = if (m.ts > 0) m.ts else System.currentTimeMillis(),
                    from = m.from,
                    fromName = m.fromDisplayName,
                )
            )
        })
        // Any history failure leaves bubbles exactly as the live listeners left them.
        runCatching {
            val hist = Api.history(me, resolved.peerId)
            // Reactions are grouped per message id, and reactors rejected by hiddenReactor are
            // dropped.
            val rxMap = hist.reactions
                .groupBy { it.msg_id }
                .mapValues { (_, v) ->
                    v.filterNot { hiddenReactor(me, it.from_id) }
                        .map { UiReaction(it.emoji, it.from_id) }
                }
            // Bubbles missing from history are kept and appended after it. For example, bubbles
            // [a, x] with history [a, b] become [a, b, x].
            val historyIds = hist.messages.map { it.id }.toHashSet()
            val pending = bubbles.filter { it.id !in historyIds }
            bubbles.clear()
            hist.messages.forEach { m ->
                if (m.body == "Encrypted message. Update the app to read it." && sendMode() != SendMode.Legacy) return@forEach
                val dec = E2E.decryptIfPossible(m.body, ctx)
                // Own messages are identified by sender id, since history rows have no outgoing
                // flag.
                val isE2E = dec.e2e || (m.from_id == me && E2E.isE2EEnvelope(m.body))
                bubbles.add(
                    UiBubble(
                        id = m.id, body = dec.text, incoming = m.from_id != me, e2e = isE2E,
                        status = if (m.from_id == me) "✓ sent" else null,
                        reactions = rxMap[m.id].orEmpty(), ts = m.ts, from = m.from_id,
                    )
                )
            }
            bubbles.addAll(pending)
        }
        // Live reactions for the open chat. Group threads are identified by
        // their `group.<id>` peerId; 1:1 by the two participants.
        unsubs.add(Realtime.onReaction { r ->
            val involved = if (resolved.peerId.startsWith("group.")) {
                r.groupId == resolved.peerId && (r.from == me || r.to == me)
            } else (r.from == me && r.to == resolved.peerId) || (r.from == resolved.peerId && r.to == me)
            if (!involved || hiddenReactor(me, r.from)) return@onReaction
            val idx = bubbles.indexOfFirst { it.id == r.msgId }
            if (idx < 0) return@onReaction
            val rx = UiReaction(r.emoji, r.from)
            // The same emoji from the same sender is never added twice.
            if (rx in bubbles[idx].reactions) return@onReaction
            bubbles[idx] = bubbles[idx].copy(reactions = bubbles[idx].reactions + rx)
        })
        unsubs.add(Realtime.onReactionRemove { r ->
            val involved = if (resolved.peerId.startsWith("group.")) {
                r.groupId == resolved.peerId && (r.from == me || r.to == me)
            } else (r.from == me && r.to == resolved.peerId) || (r.from == resolved.peerId && r.to == me)
            if (!involved) return@onReactionRemove
            val idx = bubbles.indexOfFirst { it.id == r.msgId }
            if (idx < 0) return@onReactionRemove
            val rx = UiReaction(r.emoji, r.from)
            // Only a reaction actually present is removed, which avoids rewriting the bubble
            // needlessly.
            if (rx !in bubbles[idx].reactions) return@onReactionRemove
            bubbles[idx] = bubbles[idx].copy(reactions = bubbles[idx].reactions - rx)
        })
        // Returning here skips the unresolved-thread path below.
        return
    }
    // Any lookup failure gives null, which leaves an empty name and a null handle.
    val pub = runCatching { Api.userPublic(chatId) }.getOrNull()
    gatedName.value = pub?.display_name.orEmpty()
    // The handle is trimmed and a leading "@" is removed, so " @bob " becomes "bob"; blank becomes
    // null.
    val pHandle = pub?.handle?.trim()?.removePrefix("@").orEmpty()
    handle.value = pHandle.ifEmpty { null }
    // An unresolved thread is always treated as not connected.
    notConnected.value = true
}

/** A string field of a socket payload; missing or null gives "". */
private fun str(o: JSONObject, k: String): String = if (o.has(k) && !o.isNull(k)) o.optString(k) else ""
