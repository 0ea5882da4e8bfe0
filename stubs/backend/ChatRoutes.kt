/** Chats part of the backend stand-in (contacts, follows and people search are the people part's): threads, history, chat requests, chat safety and the Realtime socket. */
package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** The chats state of one backend: messages, reactions, safety lists and open sockets (the follow graph is the people part's). */
internal class ChatState {
    data class Msg(val id: String, val from: String, val to: String, val body: String, val ts: Long,
                   val urgent: Boolean, val mentioned: List<String>)
    data class Reaction(val msgId: String, val from: String, val emoji: String)

    val messages = CopyOnWriteArrayList<Msg>()
    val reactions = CopyOnWriteArrayList<Reaction>()
    /** Per user: ids they blocked / restricted. */
    val blocks = ConcurrentHashMap<String, MutableMap<String, Long>>()
    val restricts = ConcurrentHashMap<String, MutableMap<String, Long>>()
    val privacy = ConcurrentHashMap<String, JsonObject>()
    /** Per user: peers whose message request they accepted; declined ones are dropped from their threads. */
    val acceptedRequests = ConcurrentHashMap<String, MutableSet<String>>()
    val deletedThreads = ConcurrentHashMap<String, MutableSet<String>>()
    /** Per user: when they last read each thread. */
    val readAt = ConcurrentHashMap<String, MutableMap<String, Long>>()
    /** Per (user, thread): the thread settings set through PUT /v1/chat/threads/{t}/... */
    val threadSettings = ConcurrentHashMap<Pair<String, String>, JsonObject>()
    val events = ConcurrentHashMap<Pair<String, String>, CopyOnWriteArrayList<JsonObject>>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    /** The chat themes offered (GET /v1/chat/themes): the ids the app draws, with their names; "custom" takes an accent besides. */
    val themes = CopyOnWriteArrayList(listOf("default" to "Default", "himalaya" to "Himalaya", "dashain" to "Dashain", "tihar" to "Tihar",
        "laligurans" to "Laligurans", "monsoon" to "Monsoon", "midnight" to "Midnight", "ocean" to "Ocean", "sunset" to "Sunset", "mono" to "Mono")
        .map { (id, name) -> buildJsonObject { put("id", id); put("name", name) } })
    /** Images uploaded through POST /v1/community/image (group photos), by id. */
    val images = ConcurrentHashMap<String, ByteArray>()
    /** Groups ("group.<id>"): their members, and the name and photo every member sees (PUT /v1/chat/threads/{t}/group). */
    val groupMembers = ConcurrentHashMap<String, MutableSet<String>>()
    val groupInfo = ConcurrentHashMap<String, JsonObject>()
    /** Open Realtime sockets by user id. */
    val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()

    /** Follows are the people part's (a request accepted in People). */
    fun follows(a: String, b: String) = (a to b) in PeopleState.follows
    fun connected(a: String, b: String) = follows(a, b) || follows(b, a)
    fun blocked(by: String, who: String) = blocks[by]?.containsKey(who) == true
    /** [peer] wrote to [me] without a connection, and [me] has not accepted yet. */
    fun isRequest(me: String, peer: String) = !connected(me, peer) && acceptedRequests[me]?.contains(peer) != true &&
        messages.any { it.from == peer && it.to == me } && messages.none { it.from == me && it.to == peer }
    fun thread(me: String, peer: String) = messages.filter {
        (if (peer.startsWith("group.")) it.to == peer && me in groupMembers[peer].orEmpty()
         else (it.from == me && it.to == peer) || (it.from == peer && it.to == me)) && deletedThreads[me]?.contains(peer) != true
    }

    fun deliver(userId: String, frame: JsonObject) {
        sockets[userId]?.forEach { it.send(frame.toString()) }
    }
}

private val chatStates = ConcurrentHashMap<Backend, ChatState>()
internal val Backend.chats: ChatState get() = chatStates.getOrPut(this) { ChatState() }

private fun ok() = Backend.json(200, buildJsonObject { put("ok", true) })
private fun err(code: Int, e: String) = Backend.json(code, buildJsonObject { put("error", e) })
private fun String.dec(): String = java.net.URLDecoder.decode(this, "UTF-8")

internal fun Backend.chatRoutes(c: Backend.Call, me: String): MockResponse? {
    val s = chats
    val p = c.path
    val seg = p.trim('/').split('/').map { it.dec() }
    fun user(id: String) = users[id]
    fun name(id: String) = user(id)?.get("display_name")?.jsonPrimitive?.contentOrNull ?: ""
    fun field(id: String, k: String) = user(id)?.get(k)?.jsonPrimitive?.contentOrNull
    fun card(id: String, at: Long) = buildJsonObject {
        put("user_id", id); put("public_id", id); put("handle", field(id, "handle") ?: "")
        put("display_name", name(id)); put("initials", field(id, "initials") ?: "")
        put("avatar_photo_id", field(id, "avatar_photo_id")); put("created_at_ms", at)
    }
    /** The thread with [peer] as [viewer] (me, unless told) sees it. */
    fun meta(peer: String, viewer: String = me) = buildJsonObject {
        put("thread", peer); put("thread_public_id", peer)
        put("kind", if (peer.startsWith("group.")) "group" else "dm")
        put("blocked", s.blocked(viewer, peer)); put("restricted", s.restricts[viewer]?.containsKey(peer) == true)
        put("request", s.isRequest(viewer, peer))
        put("peer_hides_read", s.privacy[peer]?.get("hide_read_receipts")?.jsonPrimitive?.booleanOrNull ?: false)
        put("peer_hides_online", s.privacy[peer]?.get("hide_online")?.jsonPrimitive?.booleanOrNull ?: false)
        s.threadSettings[viewer to peer]?.forEach { (k, v) -> put(k, v) }
        s.groupInfo[peer]?.let { put("group", it) }
    }
    fun peers() = s.messages.flatMap { listOf(it.from to it.to, it.to to it.from) }
        .filter { it.first == me }.map { it.second }.plus(s.groupMembers.filterValues { me in it }.keys).distinct().filter { s.deletedThreads[me]?.contains(it) != true }
    fun event(peer: String, kind: String, text: String) {
        val e = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("kind", kind); put("actor_handle", field(me, "handle") ?: name(me))
            put("actor_is_me", true); put("text", text); put("ts", System.currentTimeMillis())
        }
        s.events.getOrPut(me to peer) { CopyOnWriteArrayList() }.add(e)
    }
    fun safetyList(map: ConcurrentHashMap<String, MutableMap<String, Long>>, key: String): MockResponse? = when {
        c.method == "GET" && seg.size == 3 -> Backend.json(200, buildJsonObject {
            put(key, JsonArray(map[me].orEmpty().map { (id, at) -> card(id, at) }))
        })
        c.method == "POST" && seg.size == 3 -> {
            val id = c.str("user_id") ?: return err(400, "user_id_required")
            map.getOrPut(me) { ConcurrentHashMap() }[id] = System.currentTimeMillis()
            if (key == "blocked") PeopleState.follows.removeAll(setOf(me to id, id to me))
            event(id, key, "")
            ok()
        }
        c.method == "DELETE" && seg.size == 4 -> { map[me]?.remove(seg[3]); ok() }
        else -> null
    }

    return when {
        // ── The Realtime socket ──
        p == "/ws" -> MockResponse().withWebSocketUpgrade(RealtimeSocket(this, me))

        // ── Threads and history ──
        c.method == "GET" && p == "/v1/threads" -> Backend.json(200, JsonArray(peers().mapNotNull { peer ->
            val last = s.thread(me, peer).maxByOrNull { it.ts } ?: return@mapNotNull null
            val read = s.readAt[me]?.get(peer) ?: 0L
            buildJsonObject {
                put("peer_id", peer); put("last_body", last.body); put("last_ts", last.ts); put("last_from", last.from)
                put("unread", s.thread(me, peer).count { it.from != me && it.ts > read })
            }
        }))
        c.method == "GET" && p == "/v1/messages" -> {
            val peer = c.query("peer") ?: return err(400, "peer_required")
            val limit = c.query("limit")?.toIntOrNull() ?: 200
            val msgs = s.thread(me, peer).sortedBy { it.ts }.takeLast(limit)
            // Reading the history marks the thread read, unless it is still a request.
            if (!s.isRequest(me, peer)) s.readAt.getOrPut(me) { ConcurrentHashMap() }[peer] = System.currentTimeMillis()
            val ids = msgs.map { it.id }.toSet()
            Backend.json(200, buildJsonObject {
                put("messages", JsonArray(msgs.map { m -> buildJsonObject {
                    put("id", m.id); put("from_id", m.from); put("to_id", m.to); put("body", m.body); put("ts", m.ts)
                } }))
                put("reactions", JsonArray(s.reactions.filter { it.msgId in ids }.map { r -> buildJsonObject {
                    put("msg_id", r.msgId); put("from_id", r.from); put("emoji", r.emoji)
                } }))
            })
        }

        // ── Message requests ──
        c.method == "GET" && p == "/v1/chat/requests" -> Backend.json(200, buildJsonObject {
            put("requests", JsonArray(peers().filter { s.isRequest(me, it) && !s.blocked(me, it) }.map { peer ->
                buildJsonObject {
                    put("thread", peer); put("public_id", peer); put("handle", field(peer, "handle") ?: "")
                    put("display_name", name(peer)); put("initials", field(peer, "initials") ?: "")
                    put("avatar_photo_id", field(peer, "avatar_photo_id")); put("reason", "not_connected")
                    put("last_ts", s.thread(me, peer).maxOfOrNull { it.ts } ?: 0L)
                }
            }))
        })
        c.method == "POST" && seg.size == 5 && p.startsWith("/v1/chat/requests/") && seg[4] in setOf("accept", "delete") -> {
            val peer = seg[3]
            if (seg[4] == "accept") s.acceptedRequests.getOrPut(me) { ConcurrentHashMap.newKeySet() }.add(peer)
            else s.deletedThreads.getOrPut(me) { ConcurrentHashMap.newKeySet() }.add(peer)
            ok()
        }

        // ── Thread settings and events ──
        c.method == "GET" && p == "/v1/chat/threads/meta" -> Backend.json(200, buildJsonObject {
            put("threads", JsonArray(peers().map { meta(it) }))
        })
        c.method == "GET" && seg.size == 5 && seg[1] == "chat" && seg[2] == "threads" && seg[4] == "meta" -> Backend.json(200, meta(seg[3]))
        c.method == "GET" && seg.size == 5 && seg[1] == "chat" && seg[2] == "threads" && seg[4] == "events" -> Backend.json(200, buildJsonObject {
            val limit = c.query("limit")?.toIntOrNull() ?: 200
            put("events", JsonArray(s.events[me to seg[3]].orEmpty().takeLast(limit)))
        })
        c.method == "PUT" && seg.size == 5 && seg[1] == "chat" && seg[2] == "threads" -> {
            val peer = seg[3]
            val cur = s.threadSettings[me to peer] ?: JsonObject(emptyMap())
            val b = c.body
            val next: Map<String, JsonElement> = when (seg[4]) {
                "nickname" -> {
                    val nicks = (cur["nicknames"] as? JsonArray).orEmpty().map { it.jsonObject }
                        .filter { it["user_id"]?.jsonPrimitive?.contentOrNull != c.str("user_id") }
                    val nick = c.str("nickname")
                    cur + ("nicknames" to JsonArray(if (nick == null) nicks else nicks + buildJsonObject {
                        put("user_id", c.str("user_id")); put("nickname", nick)
                        put("set_by_handle", field(me, "handle") ?: ""); put("updated_at_ms", System.currentTimeMillis())
                    }))
                }
                "theme" -> {
                    val theme = s.themes.firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == c.str("theme") }
                    if (theme == null && c.str("theme") != "custom") return err(400, "unknown_theme")
                    val chosen = buildJsonObject { theme?.forEach { (k, v) -> put(k, v) } ?: put("id", "custom"); b["accent"]?.let { put("accent", it) } }
                    // A chat's theme is the same on both sides: the other party's thread with me gets it too.
                    if (!peer.startsWith("group.")) {
                        s.threadSettings[peer to me] = JsonObject((s.threadSettings[peer to me] ?: JsonObject(emptyMap())) + ("theme" to chosen))
                        s.deliver(peer, buildJsonObject { put("type", "thread-meta"); put("thread", me); put("meta", meta(me, peer)) })
                    }
                    cur + ("theme" to chosen)
                }
                "quick-reaction" -> cur + ("quick_reaction" to (b["emoji"] ?: JsonNull))
                "mute" -> {
                    val d = c.str("duration").orEmpty()
                    // "15m", "8h", "1d", "1w"…; "always" has no end, "off" (or "") unmutes.
                    val mins = Regex("(\\d+)([mhdw])").matchEntire(d)?.destructured?.let { (n, u) ->
                        n.toLong() * mapOf("m" to 1L, "h" to 60L, "d" to 1440L, "w" to 10080L).getValue(u)
                    }
                    cur + ("mute" to buildJsonObject {
                        put("muted", d != "off" && d.isNotEmpty()); put("always", d == "always")
                        put("until_ms", mins?.let { System.currentTimeMillis() + it * 60_000 })
                    })
                }
                "group" -> {
                    // A group's name and photo are the group's, so every member sees them.
                    if (me !in s.groupMembers[peer].orEmpty()) return err(403, "not_a_member")
                    s.groupInfo[peer] = JsonObject((s.groupInfo[peer] ?: JsonObject(emptyMap())) + b +
                        // A photo id is an image uploaded here; the meta names where it is served.
                        (if (b.containsKey("photo_id")) mapOf("photo_url" to (c.str("photo_id")?.let { JsonPrimitive("$url/v1/community/image/$it") } ?: JsonNull)) else emptyMap()))
                    s.groupMembers[peer].orEmpty().filter { it != me }.forEach { m ->
                        s.deliver(m, buildJsonObject { put("type", "thread-meta"); put("thread", peer); put("meta", meta(peer, m)) })
                    }
                    cur
                }
                else -> return err(404, "no such setting")
            }
            s.threadSettings[me to peer] = JsonObject(next)
            event(peer, seg[4], b.toString())
            s.deliver(me, buildJsonObject { put("type", "thread-meta"); put("thread", peer); put("meta", meta(peer)) })
            Backend.json(200, meta(peer))
        }

        c.method == "GET" && p == "/v1/chat/themes" -> Backend.json(200, buildJsonObject { put("themes", JsonArray(s.themes)) })

        // ── Images (group photos) ──
        c.method == "POST" && p == "/v1/community/image" -> {
            val bytes = runCatching { java.util.Base64.getDecoder().decode(c.str("base64").orEmpty()) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) return err(400, "image_required")
            val id = "img_" + UUID.randomUUID().toString().take(10)
            s.images[id] = bytes
            Backend.json(200, buildJsonObject { put("id", id); put("url", "$url/v1/community/image/$id") })
        }
        c.method == "GET" && seg.size == 4 && p.startsWith("/v1/community/image/") -> {
            val bytes = s.images[seg[3]] ?: return err(404, "not_found")
            MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(bytes))
        }

        // ── Safety ──
        seg.size >= 3 && seg[0] == "v1" && seg[1] == "safety" && seg[2] == "blocks" -> safetyList(s.blocks, "blocked")
        seg.size >= 3 && seg[0] == "v1" && seg[1] == "safety" && seg[2] == "restricts" && (seg.size < 4 || seg[3] != "comments") ->
            safetyList(s.restricts, "restricted")
        c.method == "GET" && p == "/v1/safety/privacy" -> Backend.json(200, s.privacy[me] ?: buildJsonObject {
            put("hide_online", false); put("hide_read_receipts", false); put("dm_policy", "connections")
        })
        c.method == "PUT" && p == "/v1/safety/privacy" -> {
            s.privacy[me] = JsonObject((s.privacy[me] ?: JsonObject(emptyMap())) + c.body)
            Backend.json(200, s.privacy[me]!!)
        }
        c.method == "POST" && (p == "/v1/safety/reports" || p == "/v1/moderation/reports") -> {
            val id = UUID.randomUUID().toString()
            s.reports += JsonObject(c.body + mapOf("report_id" to JsonPrimitive(id), "reporter" to JsonPrimitive(me)))
            val alsoBlock = c.body["also_block"]?.jsonPrimitive?.booleanOrNull == true
            val target = c.str("user_id") ?: c.str("author_id")
            if (alsoBlock && target != null) s.blocks.getOrPut(me) { ConcurrentHashMap() }[target] = System.currentTimeMillis()
            Backend.json(200, buildJsonObject { put("ok", true); put("id", id); put("blocked", alsoBlock && target != null) })
        }
        else -> null
    }
}

/** One user's Realtime socket: hello, then send (to a peer or a group) / typing / react / react-remove / nudge frames, relayed to the peer and echoed back. */
private class RealtimeSocket(private val backend: Backend, private val me: String) : WebSocketListener() {
    private val s = backend.chats

    override fun onOpen(webSocket: WebSocket, response: Response) {
        val first = s.sockets[me].isNullOrEmpty()
        s.sockets.getOrPut(me) { CopyOnWriteArrayList() }.add(webSocket)
        if (first) presence(true)
    }

    /** Tell my connections (who I haven't blocked, unless I hide my online status) that I came online or left. */
    private fun presence(online: Boolean) {
        if (s.privacy[me]?.get("hide_online")?.jsonPrimitive?.booleanOrNull == true) return
        PeopleState.follows.flatMap { it.toList() }.distinct().filter { it != me && s.connected(me, it) && !s.blocked(me, it) }.forEach {
            s.deliver(it, buildJsonObject { put("type", "presence"); put("user_id", me); put("online", online) })
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        val to = str("to")
        val now = System.currentTimeMillis()
        when (str("type")) {
            "hello" -> backend.log("ws hello from $me")
            "rtc-offer", "rtc-answer", "rtc-ice", "rtc-end" -> backend.relayRtc(me, o)
            "send" -> {
                val peer = to ?: str("group_id") ?: return
                val members = s.groupMembers[peer]
                if (peer.startsWith("group.") && me !in members.orEmpty()) {
                    webSocket.send(buildJsonObject { put("type", "error"); put("code", "not_connected"); put("to", peer) }.toString())
                    return
                }
                // DigiBot takes at most five messages a minute from one user; more are refused with rate_limited.
                if (peer == "bot.digibot" && s.messages.count { it.from == me && it.to == peer && now - it.ts < 60_000 } >= 5) {
                    webSocket.send(buildJsonObject {
                        put("type", "error"); put("code", "rate_limited"); put("to", peer); str("client_id")?.let { put("client_id", it) }
                    }.toString())
                    return
                }
                val m = ChatState.Msg(UUID.randomUUID().toString(), me, peer, str("body").orEmpty(), now,
                    o["urgent"]?.jsonPrimitive?.booleanOrNull == true,
                    (o["mentioned"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty())
                s.messages += m
                s.deletedThreads[me]?.remove(peer)
                // A group message goes to every member as group_msg, to its sender too as the echo.
                if (members != null) { members.forEach { s.deliver(it, buildJsonObject {
                    put("type", "group_msg"); put("id", m.id); put("from", me); put("group_id", peer); put("body", m.body); put("ts", now)
                    put("urgent", m.urgent); put("display_name", backend.users[me]?.get("display_name")?.jsonPrimitive?.contentOrNull)
                    str("client_id")?.let { put("client_id", it) }
                }) }; return }
                val frame = buildJsonObject {
                    put("type", "msg"); put("id", m.id); put("from", me); put("to", peer); put("body", m.body); put("ts", now)
                    put("urgent", m.urgent); put("mentioned", JsonArray(m.mentioned.map { JsonPrimitive(it) }))
                    str("client_id")?.let { put("client_id", it) }
                }
                if (!s.blocked(peer, me)) s.deliver(peer, frame)
                s.deliver(me, frame)
                if (peer == "bot.digibot") backend.digiBotAnswer(me, m.body)
            }
            "typing" -> if (to != null && !s.blocked(to, me)) s.deliver(to, buildJsonObject { put("type", "typing"); put("from", me); put("to", to) })
            "react", "react-remove" -> {
                val peer = to ?: return
                val msgId = str("msg_id") ?: return
                val emoji = str("emoji").orEmpty()
                if (str("type") == "react") s.reactions += ChatState.Reaction(msgId, me, emoji)
                else s.reactions.removeIf { it.msgId == msgId && it.from == me && it.emoji == emoji }
                val frame = buildJsonObject {
                    put("type", if (str("type") == "react") "reaction" else "reaction-remove")
                    put("from", me); put("to", peer); put("msg_id", msgId); put("emoji", emoji); put("ts", now)
                }
                if (!s.blocked(peer, me)) s.deliver(peer, frame)
                s.deliver(me, frame)
            }
            "nudge" -> {
                val peer = to ?: return
                if (!s.connected(me, peer) || s.blocked(peer, me))
                    webSocket.send(buildJsonObject { put("type", "nudge-rejected"); put("reason", "not_connected") }.toString())
                else s.deliver(peer, buildJsonObject {
                    put("type", "nudge"); put("id", UUID.randomUUID().toString()); put("from", me); put("to", peer); put("ts", now)
                })
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    private fun gone(ws: WebSocket) { if (s.sockets[me]?.remove(ws) == true && s.sockets[me].isNullOrEmpty()) presence(false) }
}
