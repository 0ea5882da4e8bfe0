package com.telriRen.gov.np.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * TelriRen realtime client. Wraps the OkHttp WebSocket and exposes
 * listeners for inbound events (messages, typing, reactions, status).
 */
object Realtime {
    private val client = OkHttpClient.Builder()
        .certificatePinner(Api.PINNER)
        // Keepalive ping so an idle socket isn't silently dropped.
        .pingInterval(Duration.ofSeconds(25))
        .build()

    /**
     * Built from msg and group_msg frames. id falls back to a random UUID when the frame has none.
     */
    data class ChatMessage(
        val id: String,
        val from: String,
        val to: String,
        val body: String,
        val ts: Long,
        val outgoing: Boolean,
        // user_ids @-mentioned in this message.
        val mentioned: List<String> = emptyList(),
        val urgent: Boolean = false,
        val groupId: String? = null,
        // Group wire messages carry the sender's display name.
        val fromDisplayName: String? = null,
        // Bot payload as JSON text, when the frame carries one.
        val bot: String? = null,
    )
    data class PresenceEvent(val userId: String, val online: Boolean)
    data class ReactionEvent(
        val from: String,
        val to: String,
        val msgId: String,
        val emoji: String,
        val ts: Long,
        val groupId: String? = null,
    )
    data class ReactionRemoveEvent(
        val from: String,
        val to: String,
        val msgId: String,
        val emoji: String,
        val groupId: String? = null,
    )
    data class NudgeEvent(val id: String, val from: String, val to: String, val ts: Long)
    data class NudgeRejectedEvent(val reason: String)

    private var myUserId: String = ""
    @Volatile private var socket: WebSocket? = null
    @Volatile private var wsState: WsState = WsState.Disconnected
    @Volatile private var consecutiveFailures: Int = 0

    // Outbox FIFO while the socket is not open.
    private val pendingOutbox = ConcurrentLinkedDeque<JSONObject>()
    /**
     * Caps memory for frames queued while the socket is down.
     */
    private val maxPending = 200

    val myId: String get() = myUserId

    private val messageListeners = ConcurrentHashMap<UUID, (ChatMessage) -> Unit>()
    private val reactionListeners = ConcurrentHashMap<UUID, (ReactionEvent) -> Unit>()
    private val reactionRemoveListeners = ConcurrentHashMap<UUID, (ReactionRemoveEvent) -> Unit>()
    private val nudgeListeners = ConcurrentHashMap<UUID, (NudgeEvent) -> Unit>()
    private val typingListeners = ConcurrentHashMap<UUID, (String) -> Unit>()
    private val nudgeRejectedListeners = ConcurrentHashMap<UUID, (NudgeRejectedEvent) -> Unit>()
    private val presenceListeners = ConcurrentHashMap<UUID, (PresenceEvent) -> Unit>()
    private val statusListeners = ConcurrentHashMap<UUID, (Boolean) -> Unit>()
    // Generic RTC channel: rtc-offer / rtc-answer / rtc-ice / rtc-end frames.
    private val rtcListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    // Bonga trip and payment events. See bonga.* frames.
    private val bongaListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    // Jhalak status events (jhalak.ready / jhalak.live / jhalak.failed).
    private val jhalakListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    // Mail events (new, outbox, updated, snooze return).
    private val mailListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    // Loan notices.
    private val loanListeners = ConcurrentHashMap<UUID, (JSONObject) -> Unit>()
    // Follow/connection state changes so the People screen refreshes live.
    private val connectionListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    // Chat-safety fan-out: thread meta / safety changes so the open
    // conversation re-pulls live.
    private val chatSafetyListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    private val errorListeners = ConcurrentHashMap<UUID, (String, JSONObject) -> Unit>()
    // Reminder-due fan-out.
    private val reminderListeners = ConcurrentHashMap<UUID, (JSONObject) -> Unit>()

    private val main = Handler(Looper.getMainLooper())

    /** Kick the WS open. Idempotent: returns early when already
     *  connecting or open. */
    fun connect(userId: String, ctx: Context? = null) {
        // A changed userId reaches the server only on the next open, since hello is sent only in
        // onOpen.
        myUserId = userId
        // Retained so inbound `identity-changed` frames (a peer re-keyed)
        // can persist the new key. Optional: callers that don't have a
        // Context still connect fine.
        ctx?.let { appContext = it.applicationContext }
        signedOut = false
        when (wsState) {
            WsState.Connecting, WsState.Open -> return
            WsState.Disconnected -> openSocket()
        }
    }

    /** Sign-out: closes the socket, so that the next [connect] opens a new one and sends the next account's hello. */
    fun disconnect() {
        signedOut = true
        val s = socket ?: return
        socket = null; wsState = WsState.Disconnected; isConnected = false; pendingOutbox.clear()
        s.close(1000, null)
    }

    /** Application context for [E2E] key persistence; set on connect. */
    @Volatile private var appContext: Context? = null

    /**
     * Returns true only when the frame was handed to the open socket. False means it was queued,
     * dropped at the cap, or refused.
     */
    private fun sendOrQueue(obj: JSONObject): Boolean {
        if (wsState == WsState.Open) {
            // OkHttp's send returns false once the socket is closing or closed, or its outgoing
            // buffer is full.
            socket?.let { return it.send(obj.toString()) }
            return false
        }
        // At 200 queued frames, new frames are dropped silently; older ones keep their place.
        if (pendingOutbox.size < maxPending) pendingOutbox.add(obj)
        // onOpen may have drained the queue between the state check and the add.
        if (wsState == WsState.Open) flushOutbox()
        // While Connecting no second open starts; onOpen drains the queue.
        if (wsState == WsState.Disconnected) openSocket()
        return false
    }

    fun send(
        to: String,
        body: String,
        mentioned: List<String> = emptyList(),
        urgent: Boolean = false,
        clientId: String? = null,
    ): Boolean {
        // The "group." prefix decides the wire field: group_id for groups, to for direct peers.
        val obj = if (to.startsWith("group.")) {
            JSONObject().put("type", "send").put("group_id", to).put("body", body)
        } else {
            JSONObject().put("type", "send").put("to", to).put("body", body)
        }
        if (mentioned.isNotEmpty()) obj.put("mentioned", JSONArray(mentioned))
        if (urgent) obj.put("urgent", true)
        // Optional client-side id, sent only when given.
        if (!clientId.isNullOrEmpty()) obj.put("client_id", clientId)
        return sendOrQueue(obj)
    }

    /** Send a peer-to-peer "nudge". The backend may reject it
     *  (see [onNudgeRejected]). */
    fun nudge(to: String): Boolean =
        sendOrQueue(JSONObject().put("type", "nudge").put("to", to))

    /**
     * Send an RTC frame.
     * kind is the frame type, e.g. rtc-offer | rtc-answer | rtc-ice | rtc-end.
     * `to` is the peer's user_id; `callId` correlates the call;
     * `payload` is the SDP/ICE blob.
     */
    fun sendRtc(kind: String, to: String, callId: String, payload: JSONObject): Boolean =
        sendOrQueue(
            JSONObject()
                .put("type", kind)
                .put("to", to)
                .put("call_id", callId)
                .put("payload", payload),
        )

    /**
     * Tell the peer "I'm typing." Not sent for groups, and not queued:
     * returns false when there is no socket.
     */
    fun typing(to: String): Boolean {
        // Goes straight to the socket and never into the outbox, so typing frames are not replayed
        // after a reconnect.
        if (to.isEmpty() || to.startsWith("group.")) return false
        val s = socket ?: return false
        return s.send(JSONObject().put("type", "typing").put("to", to).toString())
    }

    /** Add a reaction emoji to a message. */
    fun react(to: String, msgId: String, emoji: String): Boolean =
        sendOrQueue(
            JSONObject()
                .put("type", "react")
                .put("to", to)
                .put("msg_id", msgId)
                .put("emoji", emoji),
        )

    /** Subscribe to inbound typing frames; the callback gets the sender's
     *  user_id. Returns an unsubscribe handle. */
    fun onTyping(cb: (String) -> Unit): () -> Unit {
        // A fresh UUID per call gives each registration its own entry. Registering the same lambda
        // twice needs two unsubscribes, and each handle removes only its own.
        val key = UUID.randomUUID()
        typingListeners[key] = cb
        return { typingListeners.remove(key) }
    }

    /** Withdraw a reaction emoji previously broadcast by [react]. */
    fun unreact(to: String, msgId: String, emoji: String): Boolean =
        sendOrQueue(
            JSONObject()
                .put("type", "react-remove")
                .put("to", to)
                .put("msg_id", msgId)
                .put("emoji", emoji),
        )

    /**
     * Drains in insertion order. Each frame leaves the queue before its send, whatever send
     * returns.
     */
    private fun flushOutbox() {
        val s = socket ?: return
        while (pendingOutbox.isNotEmpty()) {
            val pending = pendingOutbox.pollFirst() ?: break
            s.send(pending.toString())
        }
    }

    fun onMessage(cb: (ChatMessage) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); messageListeners[key] = cb
        return { messageListeners.remove(key) }
    }
    fun onReaction(cb: (ReactionEvent) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); reactionListeners[key] = cb
        return { reactionListeners.remove(key) }
    }
    fun onReactionRemove(cb: (ReactionRemoveEvent) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); reactionRemoveListeners[key] = cb
        return { reactionRemoveListeners.remove(key) }
    }
    fun onNudge(cb: (NudgeEvent) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); nudgeListeners[key] = cb
        return { nudgeListeners.remove(key) }
    }
    fun onNudgeRejected(cb: (NudgeRejectedEvent) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); nudgeRejectedListeners[key] = cb
        return { nudgeRejectedListeners.remove(key) }
    }
    fun onPresence(cb: (PresenceEvent) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); presenceListeners[key] = cb
        return { presenceListeners.remove(key) }
    }
    fun onStatus(cb: (Boolean) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); statusListeners[key] = cb
        // A new subscriber gets the current state at once, posted so it runs on the main thread
        // after registration returns.
        main.post { cb(isConnected) }
        return { statusListeners.remove(key) }
    }
    fun onRtc(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); rtcListeners[key] = cb
        return { rtcListeners.remove(key) }
    }
    fun onBongaEvent(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); bongaListeners[key] = cb
        return { bongaListeners.remove(key) }
    }
    fun onJhalak(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); jhalakListeners[key] = cb
        return { jhalakListeners.remove(key) }
    }
    fun onMail(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); mailListeners[key] = cb
        return { mailListeners.remove(key) }
    }
    fun onLoanNotice(cb: (JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); loanListeners[key] = cb
        return { loanListeners.remove(key) }
    }
    fun onConnectionEvent(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); connectionListeners[key] = cb
        return { connectionListeners.remove(key) }
    }
    fun onChatSafety(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); chatSafetyListeners[key] = cb
        return { chatSafetyListeners.remove(key) }
    }
    /** Hands a chat-safety frame that came in on another socket (NC2) to the [onChatSafety] listeners on the main thread. */
    fun dispatchChatSafety(type: String, obj: JSONObject) {
        main.post { chatSafetyListeners.values.forEach { it(type, obj) } }
    }
    /** Hands an rtc frame decided on this phone (a Decline from the ring notification) to the [onRtc] listeners on the main thread. */
    fun dispatchRtc(type: String, obj: JSONObject) {
        main.post { rtcListeners.values.forEach { it(type, obj) } }
    }
    /** Subscribe to server `error` frames; the callback gets the error
     *  `code` and the whole frame. */
    fun onError(cb: (String, JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); errorListeners[key] = cb
        return { errorListeners.remove(key) }
    }
    fun onReminderDue(cb: (JSONObject) -> Unit): () -> Unit {
        val key = UUID.randomUUID(); reminderListeners[key] = cb
        return { reminderListeners.remove(key) }
    }

    private fun openSocket() {
        // Returns without touching wsState, so it stays Disconnected and later sends keep retrying
        // the open.
        if (myUserId.isEmpty()) return
        // No session token: don't open an unauthenticated socket.
        val token = Api.sessionToken?.takeIf { it.isNotEmpty() } ?: return
        // Token rides the upgrade header rather than the URL.
        val wsUrl = Api.baseUrl().replace("http://", "ws://").replace("https://", "wss://")
        val req = Request.Builder()
            .url("$wsUrl/ws")
            .header("Authorization", "Bearer $token")
            .build()
        // Set before newWebSocket returns, so from here on connect returns early instead of
        // opening a second socket.
        wsState = WsState.Connecting
        socket = client.newWebSocket(req, listener)
    }

    /**
     * Tears down the current socket and arms a single delayed reopen. Runs on OkHttp's socket
     * thread (onFailure, onClosing), while the delayed reopen runs on the main looper.
     */
    private fun scheduleReconnect() {
        // Drop stacked scheduleReconnect calls (onFailure + onClosing
        // can both fire) while a reconnect is pending and no socket exists.
        if (reconnectPending && socket == null) return
        wsState = WsState.Disconnected
        // Drop the stale socket reference before cancelling it so
        // subsequent flushOutbox / status reads can't see a dead WS.
        val old = socket
        socket = null
        // The cancelled socket may still report onFailure. By then socket is null, so isStale lets
        // it through, and the reconnectPending check at the top of this method absorbs it rather
        // than counting another failure.
        old?.cancel()
        consecutiveFailures++
        if (isConnected) {
            isConnected = false
            // Status listeners hear only real transitions. A repeat disconnect while already
            // disconnected posts nothing.
            main.post { statusListeners.values.forEach { it(false) } }
        }
        if (!reconnectPending) {
            reconnectPending = true
            // Exponential backoff from 1.5 s, capped at 24 s.
            val exp = minOf(4, maxOf(0, consecutiveFailures - 1))
            // Worked delays: failure 1 waits 1500 ms, 2 waits 3000, 3 waits 6000, 4 waits 12000,
            // and 5 or more wait 24000 (1500 shl 4).
            val delayMs = 1500L shl exp
            main.postDelayed({
                // Cleared before openSocket so a failure of the new socket can schedule its own
                // retry.
                reconnectPending = false
                // If openSocket bails for lack of a user id or token, nothing reschedules. The
                // next connect or sendOrQueue tries again. Skipped after sign-out or when another
                // open already started.
                if (!signedOut && wsState == WsState.Disconnected) openSocket()
            }, delayMs)
        }
    }

    @Volatile private var reconnectPending: Boolean = false

    // Set by disconnect, cleared by connect; a delayed reopen does nothing while set.
    @Volatile private var signedOut: Boolean = false

    private enum class WsState { Disconnected, Connecting, Open }

    @Volatile var isConnected: Boolean = false
        private set

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Ignore callbacks from a socket that is no longer the
            // current one, so we don't reset the live socket's state.
            if (isStale(webSocket)) {
                webSocket.cancel()
                return
            }
            // After scheduleReconnect cleared socket, isStale lets any socket through. This adopts
            // the one that actually opened.
            if (socket == null) socket = webSocket
            // Resets the backoff so the next drop starts again at 1500 ms.
            consecutiveFailures = 0
            wsState = WsState.Open
            // Hello frame identifies this user to the server.
            webSocket.send(JSONObject().put("type", "hello").put("user_id", myUserId).toString())
            flushOutbox()
            // Set only after the flush, so status listeners hear "connected" once the backlog is
            // on the wire.
            isConnected = true
            main.post { statusListeners.values.forEach { it(true) } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (isStale(webSocket)) return
            // Malformed JSON or a field error drops the frame quietly, and unknown types match no
            // branch. Posted listener calls run later on main, outside this try.
            try {
                val obj = JSONObject(text)
                when (val type = obj.optString("type")) {
                    "jhalak.ready", "jhalak.live", "jhalak.failed" ->
                        main.post { jhalakListeners.values.forEach { it(type, obj) } }
                    "mail.new", "mail-new", "mail-outbox", "mail-updated", "mail-snooze-return" ->
                        main.post { mailListeners.values.forEach { it(type, obj) } }
                    "loan-notice" -> main.post { loanListeners.values.forEach { runCatching { it(obj) } } }
                    // Direct message; a missing id gets a random one.
                    "msg" -> {
                        val mentionedJson: JSONArray? = obj.optJSONArray("mentioned")
                        val mentioned = mutableListOf<String>()
                        if (mentionedJson != null) {
                            for (i in 0 until mentionedJson.length()) {
                                // Empty or null entries are skipped, so mentioned holds only
                                // non-empty user_ids.
                                mentionedJson.optString(i)?.takeIf { it.isNotEmpty() }?.let { mentioned.add(it) }
                            }
                        }
                        // ts is 0 when absent. outgoing is true for the server's echo of this
                        // user's own sends.
                        val msg = ChatMessage(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            from = obj.optString("from"),
                            to = obj.optString("to"),
                            body = obj.optString("body"),
                            ts = obj.optLong("ts"),
                            outgoing = obj.optString("from") == myUserId,
                            mentioned = mentioned,
                            urgent = obj.optBoolean("urgent", false),
                            // Optional bot object, kept as JSON text.
                            bot = obj.optJSONObject("bot")?.toString(),
                        )
                        main.post { messageListeners.values.forEach { it(msg) } }
                    }
                    // Group fan-out: {from, group_id, body, id, ts, urgent,
                    // display_name}. Normalized into ChatMessage with
                    // group_id set (to = the group thread) so the chat
                    // VM's group path can treat it like any other inbound.
                    "group_msg" -> {
                        val from = obj.optString("from")
                        val groupId = obj.optString("group_id")
                        // to and groupId both hold the group id, so a group thread is keyed the
                        // same way as a direct peer.
                        val msg = ChatMessage(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            from = from,
                            to = groupId,
                            body = obj.optString("body"),
                            ts = obj.optLong("ts"),
                            outgoing = from == myUserId,
                            urgent = obj.optBoolean("urgent", false),
                            groupId = groupId,
                            fromDisplayName = obj.optString("display_name").takeIf { it.isNotEmpty() },
                        )
                        main.post { messageListeners.values.forEach { it(msg) } }
                    }
                    "reaction" -> {
                        val ev = ReactionEvent(
                            from = obj.optString("from"),
                            to = obj.optString("to"),
                            msgId = obj.optString("msg_id"),
                            emoji = obj.optString("emoji"),
                            ts = obj.optLong("ts"),
                            groupId = obj.optString("group_id").takeIf { it.isNotEmpty() },
                        )
                        main.post { reactionListeners.values.forEach { it(ev) } }
                    }
                    "reaction-remove" -> {
                        val ev = ReactionRemoveEvent(
                            from = obj.optString("from"),
                            to = obj.optString("to"),
                            msgId = obj.optString("msg_id"),
                            emoji = obj.optString("emoji"),
                            groupId = obj.optString("group_id").takeIf { it.isNotEmpty() },
                        )
                        main.post { reactionRemoveListeners.values.forEach { it(ev) } }
                    }
                    // A peer came online or went offline.
                    "presence" -> {
                        val ev = PresenceEvent(obj.optString("user_id"), obj.optBoolean("online"))
                        if (ev.userId.isNotEmpty()) main.post { presenceListeners.values.forEach { it(ev) } }
                    }
                    // Transient "is typing" frame from a peer.
                    "typing" -> {
                        val from = obj.optString("from")
                        if (from.isNotEmpty()) {
                            main.post { typingListeners.values.forEach { it(from) } }
                        }
                    }
                    "nudge" -> {
                        val ev = NudgeEvent(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            from = obj.optString("from"),
                            to = obj.optString("to"),
                            ts = obj.optLong("ts"),
                        )
                        main.post { nudgeListeners.values.forEach { it(ev) } }
                    }
                    "nudge-rejected" -> {
                        // A rejection without a reason reaches listeners as "unknown".
                        val ev = NudgeRejectedEvent(obj.optString("reason", "unknown"))
                        main.post { nudgeRejectedListeners.values.forEach { it(ev) } }
                    }
                    "rtc-offer", "rtc-answer", "rtc-ice", "rtc-end" -> {
                        main.post { rtcListeners.values.forEach { it(type, obj) } }
                    }
                    // Follow state changes — refresh the People screen live.
                    "follow-request", "follow-accepted", "connections-changed" -> {
                        main.post { connectionListeners.values.forEach { it(type, obj) } }
                    }
                    // Chat-safety changes — refresh the open thread without
                    // a manual reload.
                    "thread-meta", "safety-changed", "thread-system" -> {
                        main.post { chatSafetyListeners.values.forEach { it(type, obj) } }
                    }
                    "bonga.payment-settled",
                    "bonga.trip-accepted",
                    "bonga.trip-cancelled",
                    "bonga.trip-offered",
                    "bonga.trip-hailed",
                    "bonga.trip-progress" -> {
                        main.post { bongaListeners.values.forEach { it(type, obj) } }
                    }
                    // Re-key: a peer changed their identity key. Persist the
                    // new key so E2E uses it going forward.
                    "identity-changed" -> {
                        val uid = obj.optString("user_id")
                        val ikB64 = obj.optString("identity_key_x25519")
                        val ctx = appContext
                        // Ignored when connect never got a Context, or the frame lacks user_id or
                        // key.
                        if (uid.isNotEmpty() && ikB64.isNotEmpty() && ctx != null) {
                            E2E.updatePeerKey(ctx, uid, ikB64)
                        }
                    }
                    // Delivered on the socket thread, not posted to main.
                    "reminder-due" -> reminderListeners.values.forEach {
                        // Swallowed per listener, so one failing callback does not stop the rest.
                        try { it(obj) } catch (_: Exception) {}
                    }
                    "error" -> {
                        // Server-side WS errors: notify listeners with the code.
                        val code = obj.optString("code")
                        main.post { errorListeners.values.forEach { it(code, obj) } }
                    }
                    "web_login_request" -> {
                        val rid = obj.optString("request_id")
                        val ip = obj.optString("ip", "unknown")
                        val ua = obj.optString("ua", "unknown browser")
                        // A request without request_id is ignored. Missing ip and ua fall back to
                        // placeholder text.
                        if (rid.isNotEmpty()) {
                            WebLoginApproval.request(WebLoginApproval.Payload(rid, ip, ua))
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (isStale(webSocket)) return
            scheduleReconnect()
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close with 1000 (normal closure) to finish the handshake, even
            // for stale sockets; only the current one triggers a reconnect.
            webSocket.close(1000, null)
            if (!isStale(webSocket)) scheduleReconnect()
        }
    }

    /**
     * With no current socket nothing counts as stale, so callbacks from any socket are handled.
     */
    private fun isStale(ws: WebSocket): Boolean {
        val current = socket
        return current != null && ws !== current
    }
}
