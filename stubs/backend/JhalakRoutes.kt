/*
 * Jhalak part of the backend stand-in: resumable uploads (bytes kept in memory, marked ready after
 * completion with a jhalak.ready frame on the owner's socket), videos, clips and stories feeds,
 * comments, likes, views, story viewers and replies, live sessions, and sounds with their drafts.
 * State is in memory.
 */
package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One uploaded clip, story or video; [meta] holds the editable details as sent. */
internal class JhalakVideoRow(val id: String, val owner: String, val kind: String, val mime: String, val at: Long) {
    @Volatile var status = "uploading"
    @Volatile var meta: JsonObject = JsonObject(emptyMap())
    @Volatile var publishedAt: Long? = null
    val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Viewer id → when they last viewed. */
    val seen = ConcurrentHashMap<String, Long>()
    @Volatile var views = 0L
    val comments = CopyOnWriteArrayList<JsonObject>()
    val expiresAt: Long? get() = if (kind == "story") publishedAt?.let { it + 24 * 3600_000L } else null
}

/** One resumable upload: the bytes received so far for a video row. */
internal class JhalakUploadRow(val id: String, val videoId: String, val size: Long) {
    val bytes = Buffer()
}

/** A live stream and who owns it. */
internal class JhalakLiveRow(val id: String, val owner: String, val title: String, val visibility: String,
                             val chat: Boolean, val at: Long) {
    @Volatile var status = "live"
    val viewers: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** A published sound (or a draft until [published]). */
internal class JhalakSoundRow(val id: String, val owner: String, val name: String, val bytes: ByteArray, val at: Long) {
    @Volatile var published = false
    @Volatile var fields: JsonObject = JsonObject(emptyMap())
    @Volatile var status = "active"
    @Volatile var coverUrl: String? = null
    val savedBy: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val reports = CopyOnWriteArrayList<JsonObject>()
}

internal class JhalakState {
    val videos = ConcurrentHashMap<String, JhalakVideoRow>()
    val uploads = ConcurrentHashMap<String, JhalakUploadRow>()
    val media = ConcurrentHashMap<String, ByteArray>()
    val lives = ConcurrentHashMap<String, JhalakLiveRow>()
    val sounds = ConcurrentHashMap<String, JhalakSoundRow>()
    val categories = listOf("bhakti" to "Bhakti", "folk" to "Folk", "pop" to "Pop", "speech" to "Speech")
    companion object {
        const val MAX_CHUNK = 8L * 1024 * 1024
        const val MAX_SOUND_BYTES = 10L * 1024 * 1024
        const val SOUND_DAILY = 5
    }
}

private val jhalakStates = ConcurrentHashMap<Backend, JhalakState>()
internal val Backend.jhalak: JhalakState get() = jhalakStates.getOrPut(this) { JhalakState() }

private fun jOk(body: JsonElement) = Backend.json(200, body)
private fun jErr(code: Int, e: String, extra: JsonObject.() -> Map<String, JsonElement> = { emptyMap() }) =
    Backend.json(code, JsonObject(mapOf("error" to JsonPrimitive(e)) + JsonObject(emptyMap()).extra()))
private fun JsonObject.js(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.jb(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

internal fun Backend.jhalakRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    // The recommended clips reel and its "why" answers are served from Jhalak's clips.
    if (!p.startsWith("/v1/jhalak/") && p != "/v1/recs/clips" && p != "/v1/recs/why") return null
    val st = jhalak
    val m = c.method
    val seg = p.removePrefix("/v1/jhalak/").split('/')
    val now = System.currentTimeMillis()

    fun person(id: String) = buildJsonObject {
        val u = users[id]
        put("user_id", id)
        put("handle", u?.js("handle") ?: id)
        put("display_name", u?.js("display_name"))
        put("avatar_photo_id", u?.js("avatar_photo_id"))
        putJsonObject("relationship_to_subject") { put("i_blocked", chats.blocked(me, id)) }
    }
    fun hidden(owner: String) = owner != me && (chats.blocked(me, owner) || chats.blocked(owner, me))
    fun alive(v: JhalakVideoRow) = v.status != "removed" && (v.expiresAt?.let { it > now } ?: true)
    fun visible(v: JhalakVideoRow) = alive(v) && (v.owner == me || v.status == "ready" && !hidden(v.owner) &&
        when (v.meta.js("visibility") ?: "public") {
            "public" -> true
            "followers" -> chats.follows(me, v.owner)
            else -> chats.connected(me, v.owner)
        })
    fun soundJson(s: JhalakSoundRow) = buildJsonObject {
        val f = s.fields
        put("id", s.id); put("title", f.js("title") ?: s.name); put("title_ne", f.js("title_ne"))
        put("artist_display", users[s.owner]?.js("display_name").orEmpty()); put("kind", "upload")
        put("category", f.js("category")); f["moods"]?.let { put("moods", it) }
        put("visibility", f.js("visibility") ?: "public"); put("status", s.status)
        put("uses_count", st.videos.values.count { it.meta.js("sound_id") == s.id && alive(it) })
        put("duration_ms", (f["trimEnd"] as? JsonPrimitive)?.longOrNull?.let { e -> e - ((f["trimStart"] as? JsonPrimitive)?.longOrNull ?: 0) } ?: 0)
        put("preview_url", "/v1/jhalak/media/${s.id}"); put("audio_url", "/v1/jhalak/media/${s.id}")
        put("creator", person(s.owner))
        putJsonObject("viewer") { put("is_owner", s.owner == me); put("saved", me in s.savedBy) }
    }
    fun videoJson(v: JhalakVideoRow) = buildJsonObject {
        val f = v.meta
        put("id", v.id); put("kind", v.kind); put("status", v.status)
        put("title", f.js("title").orEmpty()); put("description", f.js("description").orEmpty())
        put("tags", f["tags"] ?: JsonArray(emptyList())); put("category", f.js("category")); put("language", f.js("language"))
        put("visibility", f.js("visibility") ?: "public"); put("comments_enabled", f.jb("comments_enabled") ?: true)
        put("audience_association_ids", f["audience_association_ids"] ?: JsonArray(emptyList()))
        put("owner", person(v.owner))
        putJsonObject("counts") { put("views", v.views); put("likes", v.likes.size); put("comments", v.comments.size) }
        putJsonObject("viewer") { put("is_owner", v.owner == me); put("liked", me in v.likes); put("seen", v.seen.containsKey(me)) }
        if (v.status == "ready") {
            if (v.mime.startsWith("image/")) put("photo_url", "/v1/jhalak/media/${v.id}")
            else { put("hls_url", "/v1/jhalak/media/${v.id}"); put("poster_url", "/v1/jhalak/media/${v.id}") }
        }
        put("created_at_ms", v.at); put("published_at_ms", v.publishedAt); put("expires_at_ms", v.expiresAt)
        f.js("sound_id")?.let { sid -> put("sound_id", sid); st.sounds[sid]?.takeIf { it.published }?.let { put("sound", soundJson(it)) } }
    }
    /** A page of [rows] from the offset in ?cursor; next_cursor is the next offset, or null at the end. */
    fun page(rows: List<JsonObject>): MockResponse {
        val from = c.query("cursor")?.toIntOrNull() ?: 0
        val limit = c.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val items = rows.drop(from).take(limit)
        return jOk(buildJsonObject {
            put("items", JsonArray(items))
            put("next_cursor", if (from + items.size < rows.size) (from + items.size).toString() else null)
        })
    }
    fun newest(pred: (JhalakVideoRow) -> Boolean) =
        st.videos.values.filter { visible(it) && pred(it) }.sortedByDescending { it.publishedAt ?: it.at }
    fun markReady(v: JhalakVideoRow) {
        // Processing takes a moment; then the owner's socket hears the video is ready.
        Thread {
            Thread.sleep(200)
            if (v.status == "processing") {
                v.status = "ready"; v.publishedAt = System.currentTimeMillis()
                chats.deliver(v.owner, buildJsonObject { put("type", "jhalak.ready"); put("id", v.id); put("kind", v.kind) })
            }
        }.start()
    }
    fun liveJson(l: JhalakLiveRow) = buildJsonObject {
        put("id", l.id); put("status", l.status); put("title", l.title); put("owner", person(l.owner))
        put("chat_enabled", l.chat); put("viewer_count", l.viewers.size); put("started_at_ms", l.at)
    }
    fun liveKit(l: JhalakLiveRow) = buildJsonObject {
        put("url", url.replaceFirst("http", "ws") + "/livekit"); put("token", "${l.id}:$me:${UUID.randomUUID()}")
    }
    fun video(id: String) = st.videos[id]?.takeIf { visible(it) }
    /** The viewer's recommendation prefs: hidden topic slugs and muted author handles. */
    fun recsHidden(): Pair<Set<String>, Set<String>> {
        val pr = PeopleState.recsPrefs[me] ?: JsonObject(emptyMap())
        fun keys(k: String, f: String) = (pr[k] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.js(f) }.orEmpty().toSet()
        return keys("hidden_topics", "slug") to keys("muted_authors", "handle")
    }
    fun tagsOf(v: JhalakVideoRow) = (v.meta["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trimStart('#')?.lowercase() }.orEmpty()
    fun handleOf(id: String) = users[id]?.js("handle") ?: id
    fun recJson(v: JhalakVideoRow) = buildJsonObject {
        val tags = tagsOf(v)
        putJsonObject("reason") {
            if (tags.isEmpty()) { put("code", "fresh"); put("text", "New on Jhalak") }
            else { put("code", "topic"); put("text", "Because it's tagged #${tags.first()}") }
        }
        putJsonArray("topics") { tags.forEach { t -> addJsonObject { put("slug", t); put("label", "#$t") } } }
    }

    return when {
        // ---- uploads ----
        m == "POST" && p == "/v1/jhalak/uploads" -> {
            val kind = c.str("kind") ?: "video"
            val size = c.body["size_bytes"]?.let { (it as? JsonPrimitive)?.longOrNull } ?: 0L
            if (kind !in setOf("clip", "story", "video")) return jErr(400, "bad_kind")
            if (size <= 0) return jErr(400, "bad_size")
            val v = JhalakVideoRow("v_" + UUID.randomUUID().toString().take(12), me, kind, c.str("mime") ?: "video/mp4", now)
            v.meta = c.body["meta"]?.jsonObject ?: JsonObject(emptyMap())
            val u = JhalakUploadRow("up_" + UUID.randomUUID().toString().take(12), v.id, size)
            st.videos[v.id] = v; st.uploads[u.id] = u
            jOk(buildJsonObject {
                putJsonObject("upload") { put("id", u.id); put("max_chunk_bytes", JhalakState.MAX_CHUNK); put("received", 0) }
                put("video", videoJson(v))
            })
        }
        seg[0] == "uploads" && seg.size >= 2 -> {
            val u = st.uploads[seg[1]]?.takeIf { st.videos[it.videoId]?.owner == me } ?: return jErr(404, "not_found")
            val v = st.videos.getValue(u.videoId)
            when {
                m == "GET" && seg.size == 2 -> jOk(buildJsonObject { put("received", u.bytes.size) })
                m == "PUT" && seg.size == 2 -> {
                    val range = Regex("""bytes (\d+)-(\d+)/(\d+)""").find(c.req.getHeader("Content-Range").orEmpty())
                        ?: return jErr(400, "bad_range")
                    val (start, end, total) = range.destructured.toList().map { it.toLong() }
                    if (total != u.size) return jErr(400, "bad_range")
                    if (start != u.bytes.size) return jErr(409, "offset_mismatch") { mapOf("received" to JsonPrimitive(u.bytes.size)) }
                    val chunk = c.req.body.readByteArray()
                    if (chunk.size.toLong() != end - start + 1 || chunk.size > JhalakState.MAX_CHUNK) return jErr(400, "bad_chunk")
                    u.bytes.write(chunk)
                    jOk(buildJsonObject { put("received", u.bytes.size) })
                }
                m == "POST" && seg.getOrNull(2) == "complete" -> {
                    if (u.bytes.size != u.size) return jErr(409, "incomplete") { mapOf("received" to JsonPrimitive(u.bytes.size)) }
                    st.media[v.id] = u.bytes.snapshot().toByteArray()
                    st.uploads.remove(u.id)
                    v.status = "processing"; markReady(v)
                    jOk(buildJsonObject { put("video", videoJson(v)) })
                }
                else -> jErr(405, "method")
            }
        }
        m == "GET" && seg[0] == "media" && seg.size == 2 -> {
            val bytes = st.media[seg[1]] ?: st.sounds[seg[1]]?.bytes ?: return jErr(404, "not_found")
            MockResponse().setResponseCode(200).setHeader("Content-Type", st.videos[seg[1]]?.mime ?: "audio/mpeg")
                .setBody(Buffer().write(bytes))
        }
        // ---- feeds ----
        m == "GET" && p == "/v1/jhalak/feed" -> page(newest { it.kind == "video" }.map(::videoJson))
        m == "GET" && p == "/v1/jhalak/clips" -> page(newest { it.kind == "clip" }.map(::videoJson))
        m == "GET" && p == "/v1/jhalak/mine" ->
            page(st.videos.values.filter { it.owner == me && alive(it) }.sortedByDescending { it.at }.map(::videoJson))
        m == "GET" && seg[0] == "users" && seg.getOrNull(2) == "videos" -> {
            val kind = c.query("kind")
            page(newest { it.owner == seg[1] && (kind == null || it.kind == kind) && it.kind != "story" }.map(::videoJson))
        }
        m == "GET" && seg[0] == "users" && seg.getOrNull(2) == "stories" ->
            jOk(buildJsonObject {
                put("stories", JsonArray(newest { it.owner == seg[1] && it.kind == "story" }.reversed().map(::videoJson)))
            })
        m == "GET" && p == "/v1/jhalak/stories/tray" -> {
            // One entry per person with live stories: the viewer first, then unseen ones, then the rest.
            val byOwner = newest { it.kind == "story" }.groupBy { it.owner }
            val entries = byOwner.map { (owner, rows) -> Triple(owner, rows.reversed(), rows.any { !it.seen.containsKey(me) }) }
                .sortedWith(compareBy({ it.first != me }, { !it.third }))
            jOk(buildJsonObject {
                putJsonArray("tray") {
                    entries.forEach { (owner, rows, unseen) ->
                        addJsonObject {
                            put("user", person(owner)); put("has_unseen", unseen)
                            put("stories", JsonArray(rows.map(::videoJson)))
                        }
                    }
                }
            })
        }
        m == "GET" && seg[0] == "tags" && seg.size == 2 -> {
            val tag = seg[1].trimStart('#').lowercase()
            val kind = c.query("kind")
            page(newest { v -> v.kind != "story" && (kind == null || v.kind == kind) &&
                (v.meta["tags"] as? JsonArray)?.any { (it as? JsonPrimitive)?.contentOrNull?.trimStart('#')?.lowercase() == tag } == true
            }.map(::videoJson))
        }
        // ---- recommended clips ----
        m == "GET" && p == "/v1/recs/clips" -> {
            val (topics, authors) = recsHidden()
            val rows = newest { v -> v.kind == "clip" && handleOf(v.owner) !in authors && tagsOf(v).none { it in topics } }
            val from = c.query("cursor")?.toIntOrNull() ?: 0
            val items = rows.drop(from).take(c.query("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 10)
            jOk(buildJsonObject {
                put("personalized", true)
                put("items", JsonArray(items.map { v -> JsonObject(videoJson(v) + ("rec" to recJson(v))) }))
                put("next_cursor", if (from + items.size < rows.size) (from + items.size).toString() else null)
            })
        }
        m == "GET" && p == "/v1/recs/why" -> {
            val item = c.query("item").orEmpty()
            val v = video(item.substringAfter(':')) ?: return jErr(404, "not_found")
            val (topics, authors) = recsHidden()
            jOk(buildJsonObject {
                put("item", item); put("rec", recJson(v))
                putJsonObject("controls") {
                    putJsonArray("topics") { tagsOf(v).forEach { t -> addJsonObject { put("slug", t); put("label", "#$t"); put("hidden", t in topics) } } }
                    putJsonObject("author") {
                        put("handle", handleOf(v.owner)); put("name", users[v.owner]?.js("display_name").orEmpty())
                        put("muted", handleOf(v.owner) in authors); put("userId", v.owner)
                    }
                }
            })
        }
        // ---- one video ----
        seg[0] == "videos" && seg.size >= 2 -> {
            val v = video(seg[1]) ?: return jErr(404, "not_found")
            val sub = seg.getOrNull(2)
            when {
                sub == null && m == "GET" -> jOk(buildJsonObject { put("video", videoJson(v)) })
                sub == null && m == "POST" -> {
                    if (v.owner != me) return jErr(403, "not_owner")
                    val edit = c.body["edit"]?.jsonObject ?: c.body
                    v.meta = JsonObject(v.meta + edit)
                    jOk(buildJsonObject { put("video", videoJson(v)) })
                }
                sub == null && m == "DELETE" -> {
                    if (v.owner != me) return jErr(403, "not_owner")
                    v.status = "removed"; st.media.remove(v.id)
                    jOk(buildJsonObject { put("ok", true) })
                }
                sub == "like" -> {
                    if (m == "POST") v.likes.add(me) else v.likes.remove(me)
                    jOk(buildJsonObject { put("liked", me in v.likes); put("likes", v.likes.size) })
                }
                sub == "view" && m == "POST" -> {
                    // One view per viewer per video; the owner's own views don't count.
                    if (v.owner != me && v.seen.put(me, now) == null) v.views++
                    jOk(buildJsonObject { put("views", v.views) })
                }
                sub == "viewers" && m == "GET" -> {
                    if (v.owner != me) return jErr(403, "not_owner")
                    val rows = v.seen.entries.sortedByDescending { it.value }
                    jOk(buildJsonObject {
                        put("count", rows.size)
                        putJsonArray("viewers") { rows.forEach { (id, at) -> addJsonObject { put("user", person(id)); put("seen_at_ms", at) } } }
                    })
                }
                sub == "reply" && m == "POST" -> {
                    val text = c.str("text")?.trim().orEmpty()
                    if (text.isEmpty()) return jErr(400, "empty")
                    if (!chats.connected(me, v.owner) || chats.blocked(v.owner, me)) return jErr(403, "not_connected")
                    chats.messages.add(ChatState.Msg(UUID.randomUUID().toString(), me, v.owner, text, now, false, emptyList()))
                    jOk(buildJsonObject { put("ok", true) })
                }
                sub == "comments" && seg.size == 3 && m == "GET" ->
                    page(v.comments.filter { !hidden(it.js("author_id").orEmpty()) }.reversed().map { row ->
                        buildJsonObject {
                            put("id", row.js("id")); put("author", person(row.js("author_id").orEmpty()))
                            put("body", row.js("body")); put("created_at_ms", row["created_at_ms"]!!)
                        }
                    })
                sub == "comments" && seg.size == 3 && m == "POST" -> {
                    if (v.meta.jb("comments_enabled") == false) return jErr(403, "comments_disabled")
                    val body = c.str("body")?.trim().orEmpty()
                    if (body.isEmpty() || body.length > 1000) return jErr(400, "bad_body")
                    val row = buildJsonObject {
                        put("id", "c_" + UUID.randomUUID().toString().take(10)); put("author_id", me); put("body", body); put("created_at_ms", now)
                    }
                    v.comments.add(row)
                    jOk(buildJsonObject {
                        putJsonObject("comment") {
                            put("id", row.js("id")); put("author", person(me)); put("body", body); put("created_at_ms", now)
                        }
                    })
                }
                sub == "comments" && seg.size == 4 && m == "DELETE" -> {
                    val row = v.comments.firstOrNull { it.js("id") == seg[3] } ?: return jErr(404, "not_found")
                    // The video's owner or the comment's author may delete it.
                    if (v.owner != me && row.js("author_id") != me) return jErr(403, "not_owner")
                    v.comments.remove(row)
                    jOk(buildJsonObject { put("ok", true) })
                }
                else -> jErr(405, "method")
            }
        }
        // ---- live ----
        m == "GET" && p == "/v1/jhalak/live" ->
            jOk(buildJsonObject {
                put("lives", JsonArray(st.lives.values.filter { it.status == "live" && !hidden(it.owner) }
                    .sortedByDescending { it.at }.map(::liveJson)))
            })
        m == "POST" && p == "/v1/jhalak/live" -> {
            val title = c.str("title")?.trim().orEmpty()
            if (title.isEmpty()) return jErr(400, "title_required")
            // One stream at a time: going live again ends the previous one.
            st.lives.values.filter { it.owner == me && it.status == "live" }.forEach { it.status = "ended" }
            val l = JhalakLiveRow("l_" + UUID.randomUUID().toString().take(10), me, title,
                c.str("visibility") ?: "public", c.body.jb("chat_enabled") ?: true, now)
            st.lives[l.id] = l
            jOk(buildJsonObject { put("live", liveJson(l)); put("livekit", liveKit(l)) })
        }
        seg[0] == "live" && seg.size >= 2 -> {
            val l = st.lives[seg[1]]?.takeIf { !hidden(it.owner) } ?: return jErr(404, "not_found")
            when {
                m == "GET" && seg.size == 2 -> jOk(buildJsonObject { put("live", liveJson(l)) })
                m == "POST" && seg.getOrNull(2) == "token" -> {
                    if (l.status != "live") return jErr(410, "ended")
                    if (l.owner != me) l.viewers.add(me)
                    jOk(buildJsonObject { put("can_chat", l.chat); put("livekit", liveKit(l)) })
                }
                m == "POST" && seg.getOrNull(2) == "end" -> {
                    if (l.owner != me) return jErr(403, "not_owner")
                    l.status = "ended"
                    jOk(buildJsonObject { put("live", liveJson(l)) })
                }
                else -> jErr(405, "method")
            }
        }
        // ---- sounds ----
        m == "GET" && p == "/v1/jhalak/sounds/categories" ->
            jOk(buildJsonObject { putJsonArray("categories") { st.categories.forEach { (id, t) -> addJsonObject { put("id", id); put("title", t) } } } })
        m == "GET" && p == "/v1/jhalak/sounds/upload-status" -> {
            val today = st.sounds.values.count { it.owner == me && now - it.at < 86_400_000L }
            jOk(buildJsonObject {
                put("max_duration_ms", 60_000); put("min_duration_ms", 3_000); put("max_bytes", JhalakState.MAX_SOUND_BYTES)
                put("daily_limit", JhalakState.SOUND_DAILY); put("uploads_today", today); put("suspended", false); put("strikes", 0)
            })
        }
        m == "GET" && p == "/v1/jhalak/sounds" -> {
            // The picker's list: by tab (saved / mine / all), category and a title search.
            val q = c.query("q")?.trim()?.lowercase().orEmpty()
            val rows = st.sounds.values.filter { s ->
                s.published && s.status == "active" && !hidden(s.owner) &&
                    (s.fields.js("visibility") != "private" || s.owner == me) &&
                    when (c.query("tab")) { "saved" -> me in s.savedBy; "mine" -> s.owner == me; else -> true } &&
                    (c.query("category").isNullOrBlank() || s.fields.js("category") == c.query("category")) &&
                    (q.isEmpty() || (s.fields.js("title") ?: s.name).lowercase().contains(q))
            }.sortedByDescending { it.at }
            page(rows.map(::soundJson))
        }
        m == "POST" && p == "/v1/jhalak/sounds/drafts" -> {
            val bytes = c.req.body.readByteArray()
            if (bytes.isEmpty()) return jErr(400, "empty")
            if (bytes.size > JhalakState.MAX_SOUND_BYTES) return jErr(413, "too_large")
            if (st.sounds.values.count { it.owner == me && now - it.at < 86_400_000L } >= JhalakState.SOUND_DAILY)
                return jErr(429, "daily_limit")
            // The same file published before is a duplicate: the reply names the existing sound.
            st.sounds.values.firstOrNull { it.published && it.bytes.contentEquals(bytes) }?.let { dup ->
                return jErr(409, "duplicate_sound") { mapOf("existing" to soundJson(dup)) }
            }
            val s = JhalakSoundRow("s_" + UUID.randomUUID().toString().take(10), me, c.query("name").orEmpty(), bytes, now)
            st.sounds[s.id] = s
            jOk(buildJsonObject {
                putJsonObject("draft") { put("id", s.id); put("duration_ms", wavDurationMs(bytes)); put("audio_url", "/v1/jhalak/media/${s.id}") }
            })
        }
        seg[0] == "sounds" && seg.getOrNull(1) == "drafts" && seg.size >= 3 -> {
            val s = st.sounds[seg[2]]?.takeIf { it.owner == me && !it.published } ?: return jErr(404, "not_found")
            when {
                m == "DELETE" && seg.size == 3 -> { st.sounds.remove(s.id); jOk(buildJsonObject { put("ok", true) }) }
                m == "POST" && seg.getOrNull(3) == "cover" -> {
                    val bytes = c.req.body.readByteArray()
                    if (bytes.isEmpty()) return jErr(400, "empty")
                    st.media["cover_" + s.id] = bytes; s.coverUrl = "/v1/jhalak/media/cover_${s.id}"
                    jOk(buildJsonObject { put("url", s.coverUrl) })
                }
                m == "POST" && seg.getOrNull(3) == "publish" -> {
                    if (c.body.jb("rights") != true) return jErr(400, "rights_required")
                    if (c.str("title").isNullOrBlank()) return jErr(400, "title_required")
                    s.fields = c.body; s.published = true
                    jOk(buildJsonObject { put("sound", soundJson(s)) })
                }
                else -> jErr(405, "method")
            }
        }
        seg[0] == "sounds" && seg.size >= 2 -> {
            val s = st.sounds[seg[1]]?.takeIf { it.published && (it.status == "active" || it.owner == me) && !hidden(it.owner) }
                ?: return jErr(404, "not_found")
            when (seg.getOrNull(2)) {
                null -> when (m) {
                    "GET" -> jOk(buildJsonObject { put("sound", soundJson(s)) })
                    "POST" -> {
                        if (s.owner != me) return jErr(403, "not_owner")
                        s.fields = JsonObject(s.fields + c.body)
                        jOk(buildJsonObject { put("sound", soundJson(s)) })
                    }
                    "DELETE" -> {
                        if (s.owner != me) return jErr(403, "not_owner")
                        s.status = "removed"
                        jOk(buildJsonObject { put("ok", true) })
                    }
                    else -> jErr(405, "method")
                }
                "videos" -> page(newest { it.meta.js("sound_id") == s.id && it.kind != "story" }.map(::videoJson))
                "save" -> {
                    if (m == "POST") s.savedBy.add(me) else s.savedBy.remove(me)
                    jOk(buildJsonObject { put("saved", me in s.savedBy) })
                }
                "report" -> {
                    if (c.str("reason").isNullOrBlank()) return jErr(400, "reason_required")
                    s.reports.add(JsonObject(c.body + ("by" to JsonPrimitive(me))))
                    jOk(buildJsonObject { put("ok", true) })
                }
                else -> jErr(404, "not_found")
            }
        }
        else -> null
    }
}

/**
 * The length of a PCM WAV file from its header (data bytes over bytes per second); 0 for other
 * formats, which the stand-in cannot decode.
 */
internal fun wavDurationMs(b: ByteArray): Long {
    if (b.size < 12 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" || String(b, 8, 4, Charsets.US_ASCII) != "WAVE") return 0
    fun le(at: Int, n: Int): Long { var v = 0L; for (i in n - 1 downTo 0) v = (v shl 8) or (b[at + i].toLong() and 0xFF); return v }
    var at = 12; var byteRate = 0L
    while (at + 8 <= b.size) {
        val id = String(b, at, 4, Charsets.US_ASCII); val len = le(at + 4, 4)
        if (id == "fmt " && at + 16 <= b.size) byteRate = le(at + 16, 4)
        if (id == "data") return if (byteRate > 0) minOf(len, (b.size - at - 8).toLong()) * 1000 / byteRate else 0
        at += 8 + len.toInt() + (len.toInt() and 1)
    }
    return 0
}

