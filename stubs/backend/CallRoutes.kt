/** Calls part of the backend stand-in: the rtc-* relay over the Realtime socket, call history, quality reports and meetings. */
package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** The calls state of one backend: one record per call id, the quality reports and the meetings by code. */
internal class CallState {
    class Rec(val callId: String, val caller: String, val callee: String, val video: Boolean, val startedAt: Long) {
        @Volatile var answeredAt: Long? = null
        @Volatile var endedAt: Long? = null
        @Volatile var endedBy: String? = null
        @Volatile var reason: String? = null
    }
    val calls = ConcurrentHashMap<String, Rec>()
    val quality = CopyOnWriteArrayList<JsonObject>()
    val meetings = ConcurrentHashMap<String, JsonObject>()
    /** Who joined which meeting (code to user), in order. */
    val joins = CopyOnWriteArrayList<Pair<String, String>>()
}

private val callStates = ConcurrentHashMap<Backend, CallState>()
internal val Backend.calls: CallState get() = callStates.getOrPut(this) { CallState() }

/**
 * An rtc-offer / rtc-answer / rtc-ice / rtc-end frame from [me]'s socket: kept in the call's
 * record and handed to the peer (`to`) with `from` and the caller's display name set.
 */
internal fun Backend.relayRtc(me: String, o: JsonObject) {
    fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
    val type = str("type") ?: return
    val to = str("to") ?: return
    val callId = str("call_id") ?: return
    val payload = o["payload"] as? JsonObject
    val now = System.currentTimeMillis()
    val s = calls
    when (type) {
        "rtc-offer" -> s.calls.putIfAbsent(callId, CallState.Rec(callId, me, to,
            payload?.get("video")?.jsonPrimitive?.booleanOrNull == true, now))
        "rtc-answer" -> s.calls[callId]?.let { if (it.answeredAt == null && it.callee == me) it.answeredAt = now }
        "rtc-end" -> s.calls[callId]?.let {
            if (it.endedAt == null) { it.endedAt = now; it.endedBy = me; it.reason = payload?.get("reason")?.jsonPrimitive?.contentOrNull }
        }
    }
    // Frames between blocked users are dropped, as chat messages are.
    if (chats.blocked(to, me)) return
    val name = users[me]?.get("display_name")?.jsonPrimitive?.contentOrNull
    chats.deliver(to, JsonObject(o + mapOf("from" to JsonPrimitive(me)) +
        (if (type == "rtc-offer" && name != null) mapOf("display_name" to JsonPrimitive(name)) else emptyMap())))
}

internal fun Backend.callRoutes(c: Backend.Call, me: String): MockResponse? {
    val s = calls
    val p = c.path
    val seg = p.trim('/').split('/')
    fun name(id: String) = users[id]?.get("display_name")?.jsonPrimitive?.contentOrNull
    fun meetingsOf(userId: String) = s.meetings.values.filter { m ->
        m["organizer_id"]?.jsonPrimitive?.contentOrNull == userId ||
            (m["participants"] as? JsonArray)?.any { it.jsonPrimitive.contentOrNull == userId } == true
    }
    return when {
        c.method == "GET" && p == "/v1/calls/history" -> {
            val limit = c.query("limit")?.toIntOrNull() ?: 50
            Backend.json(200, JsonArray(s.calls.values.filter { it.caller == me || it.callee == me }
                .sortedByDescending { it.startedAt }.take(limit).map { r ->
                    val peer = if (r.caller == me) r.callee else r.caller
                    val answered = r.answeredAt
                    buildJsonObject {
                        put("call_id", r.callId); put("peer_id", peer); put("peer_name", name(peer))
                        put("kind", if (r.video) "video" else "voice")
                        put("direction", if (r.caller == me) "outgoing" else "incoming")
                        // Not answered: declined when the callee ended it, missed when the caller gave up.
                        put("status", when {
                            answered != null -> if (r.endedAt == null) "ongoing" else "completed"
                            r.endedAt == null -> "ringing"
                            r.endedBy == r.callee -> "declined"
                            else -> "missed"
                        })
                        put("started_at_ms", r.startedAt)
                        put("duration_ms", if (answered != null) (r.endedAt ?: System.currentTimeMillis()) - answered else 0L)
                    }
                }))
        }
        c.method == "POST" && p == "/v1/calls/quality" -> {
            s.quality += JsonObject(c.body + mapOf("user_id" to JsonPrimitive(me), "received_at_ms" to JsonPrimitive(System.currentTimeMillis())))
            Backend.json(200, buildJsonObject { put("ok", true) })
        }
        c.method == "GET" && p == "/v1/meetings" -> {
            val now = System.currentTimeMillis()
            val upcoming = c.query("upcoming_only") == "true"
            Backend.json(200, JsonArray(meetingsOf(c.query("user_id") ?: me).filter { m ->
                !upcoming || (m["start_ts_ms"]!!.jsonPrimitive.longOrNull ?: 0L) +
                    (m["duration_min"]!!.jsonPrimitive.intOrNull ?: 0) * 60_000L > now
            }.sortedBy { it["start_ts_ms"]!!.jsonPrimitive.longOrNull }))
        }
        c.method == "POST" && p == "/v1/meetings/create" -> {
            val title = c.str("title").orEmpty().trim()
            val start = c.body["start_ts_ms"]?.jsonPrimitive?.longOrNull
            val minutes = c.body["duration_min"]?.jsonPrimitive?.intOrNull
            if (title.isEmpty() || start == null || minutes == null || minutes <= 0) {
                return Backend.json(400, buildJsonObject { put("error", "title_start_duration_required") })
            }
            // A meeting code: three groups of letters, as in abc-defg-hij.
            val letters = UUID.randomUUID().toString().filter { it.isLetter() }.padEnd(10, 'x')
            val code = "${letters.take(3)}-${letters.substring(3, 7)}-${letters.substring(7, 10)}"
            val participants = ((c.body["participants"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty() + me).distinct()
            val m = buildJsonObject {
                put("code", code); put("title", title); put("start_ts_ms", start); put("duration_min", minutes)
                put("organizer_id", me); put("participants", JsonArray(participants.map { JsonPrimitive(it) }))
                put("created_at_ms", System.currentTimeMillis())
                c.body["place"]?.let { put("place", it) }
            }
            s.meetings[code] = m
            Backend.json(200, m)
        }
        c.method == "GET" && p == "/v1/meetings/status" -> Backend.json(200, buildJsonObject { put("enabled", true); put("url", null as String?) })
        c.method == "POST" && seg.size == 4 && seg[0] == "v1" && seg[1] == "meetings" && seg[3] == "join" -> {
            val code = seg[2]
            if (!s.meetings.containsKey(code)) return Backend.json(404, buildJsonObject { put("error", "no_such_meeting") })
            s.joins += code to me
            Backend.json(200, buildJsonObject {
                put("url", url.replace("http", "ws") + "/rtc"); put("token", "$code:$me:${UUID.randomUUID()}")
                put("room", code); put("identity", me)
            })
        }
        else -> null
    }
}
