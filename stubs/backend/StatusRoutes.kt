/*
 * Status part of the backend stand-in: the status feed (plain and the personalised recs feed),
 * why a post is recommended, topics to follow, posting, reactions and who reacted, replies and
 * their reactions (a reply by someone the post's author restricted is held until approved),
 * deleting, post translation
 * when the text is already in the asked language, trusted IPs and the caller's IP. State is in memory.
 */
package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

/** One status post; reactions map user id → emoji (one per user). */
internal class StatusPostRow(val id: String, val author: String, val body: String, val at: Long) {
    val reactions = ConcurrentHashMap<String, Pair<String, Long>>()
    val replies = CopyOnWriteArrayList<StatusReplyRow>()
}

internal class StatusReplyRow(val id: String, val postId: String, val author: String, val body: String, val at: Long) {
    val reactions = ConcurrentHashMap<String, String>()
    /** A reply by someone the post's author restricted: seen only by its author until the post's author approves it. */
    @Volatile var held = false
}

/** Posts newest first, and the trusted IPs by owner. */
internal object StatusState {
    val posts = CopyOnWriteArrayList<StatusPostRow>()
    val trusted = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
    const val MAX_BODY = 2000
    const val MAX_TRUSTED = 20
}

private fun sOk(body: kotlinx.serialization.json.JsonElement) = Backend.json(200, body)
private fun sErr(code: Int, e: String) = Backend.json(code, buildJsonObject { put("error", e) })
private fun JsonObject.sv(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

internal fun Backend.statusRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    val m = c.method
    val st = StatusState
    fun name(id: String) = users[id]?.sv("display_name").orEmpty()
    fun handle(id: String) = users[id]?.sv("handle")
    fun initials(id: String) = users[id]?.sv("initials")
        ?: name(id).split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    fun seen(r: StatusReplyRow) = !r.held || r.author == me
    fun postJson(x: StatusPostRow) = buildJsonObject {
        put("id", x.id); put("author", x.author); put("body", x.body); put("created_at_ms", x.at)
        put("ministry", users[x.author]?.sv("ministry").orEmpty())
        put("author_name", name(x.author)); put("author_initials", initials(x.author))
        put("author_handle", handle(x.author))
        putJsonArray("reactions") {
            x.reactions.values.groupBy { it.first }.forEach { (emoji, rows) ->
                addJsonObject { put("emoji", emoji); put("count", rows.size); put("reacted", x.reactions[me]?.first == emoji) }
            }
        }
        put("reply_count", x.replies.count(::seen))
        putJsonArray("my_reactions") { x.reactions[me]?.let { add(it.first) } }
    }
    fun replyJson(r: StatusReplyRow) = buildJsonObject {
        put("id", r.id); put("post_id", r.postId); put("author", r.author); put("body", r.body); put("created_at_ms", r.at)
        put("author_name", name(r.author)); put("author_handle", handle(r.author))
        putJsonArray("reactions") {
            r.reactions.values.groupBy { it }.forEach { (emoji, rows) ->
                addJsonObject { put("emoji", emoji); put("count", rows.size); put("reacted", r.reactions[me] == emoji) }
            }
        }
        put("my_reaction", r.reactions[me])
    }
    fun find(id: String) = st.posts.firstOrNull { it.id == id }
    // A post's topics are its hashtags; the recs prefs hide topics and mute authors (by handle), and a
    // "not interested" item stays out until its undo.
    fun topicsOf(x: StatusPostRow) = Regex("#([\\p{L}\\p{M}\\p{N}_]+)").findAll(x.body).map { it.groupValues[1].lowercase() }.distinct().toList()
    fun prefList(k: String, f: String) = (PeopleState.recsPrefs[me]?.get(k) as? JsonArray)?.mapNotNull { (it as? JsonObject)?.sv(f) }.orEmpty()
    // Read once per request, and only by the routes that need them.
    val hiddenTopics by lazy { prefList("hidden_topics", "slug") }
    val mutedAuthors by lazy { prefList("muted_authors", "handle") }
    val dropped by lazy {
        PeopleState.feedback[me].orEmpty().fold(emptySet<String>()) { s, e ->
            when (e.sv("action")) { "not_interested" -> s + e.sv("item").orEmpty(); "undo_not_interested" -> s - e.sv("item").orEmpty(); else -> s }
        }
    }
    fun shown(x: StatusPostRow) = "post:${x.id}" !in dropped && handle(x.author)?.trimStart('@') !in mutedAuthors && topicsOf(x).none { it in hiddenTopics }
    val parts = p.removePrefix("/").split('/')
    return when {
        m == "GET" && p == "/v1/status/feed" -> {
            val limit = c.query("limit")?.toIntOrNull() ?: 50
            val before = c.query("before_ms")?.toLongOrNull() ?: Long.MAX_VALUE
            sOk(buildJsonArray { st.posts.filter { it.at < before }.take(limit).forEach { add(postJson(it)) } })
        }
        m == "GET" && p == "/v1/recs/feed" -> {
            // The personalised feed: every post on "for_you", people I follow (and mine) on "following";
            // the cursor is the index of the next post.
            val tab = c.query("tab") ?: "for_you"
            val limit = c.query("limit")?.toIntOrNull() ?: 20
            val from = c.query("cursor")?.toIntOrNull() ?: 0
            val pool = (if (tab == "following") st.posts.filter { it.author == me || (me to it.author) in PeopleState.follows } else st.posts.toList()).filter(::shown)
            val page = pool.drop(from).take(limit)
            val interests = PeopleState.recsPrefs[me]?.get("interests")
            sOk(buildJsonObject {
                put("tab", tab); put("personalized", true)
                put("needs_onboarding", interests == null || interests.toString() == "[]")
                putJsonArray("items") {
                    page.forEach { x ->
                        add(JsonObject(postJson(x) + ("rec" to buildJsonObject {
                            putJsonObjectReason(if ((me to x.author) in PeopleState.follows) "following" else "recent")
                            putJsonArray("topics") { topicsOf(x).forEach { t -> addJsonObject { put("slug", t); put("label", "#$t") } } }
                        })))
                    }
                }
                put("next_cursor", if (from + page.size < pool.size) (from + page.size).toString() else null)
            })
        }
        // Why a post is in my feed, with its topics to hide and its author to mute.
        m == "GET" && p == "/v1/recs/why" && c.query("item").orEmpty().startsWith("post:") -> {
            val x = find(c.query("item")!!.removePrefix("post:")) ?: return sErr(404, "not_found")
            sOk(buildJsonObject {
                put("item", "post:${x.id}")
                putJsonObject("rec") { putJsonObjectReason(if ((me to x.author) in PeopleState.follows) "following" else "recent") }
                putJsonObject("controls") {
                    putJsonArray("topics") { topicsOf(x).forEach { t -> addJsonObject { put("slug", t); put("label", "#$t"); put("hidden", t in hiddenTopics) } } }
                    handle(x.author)?.let { h -> putJsonObject("author") {
                        put("handle", h); put("name", name(x.author)); put("muted", h.trimStart('@') in mutedAuthors); put("userId", x.author)
                    } }
                }
            })
        }
        // Topics to follow: the hashtags of the posts, most used first, less the hidden ones; followed
        // ones are in the prefs' "topics" (follow_topic / unfollow_topic feedback).
        m == "GET" && p == "/v1/recs/topics/suggest" -> {
            val followed = (PeopleState.recsPrefs[me]?.get("topics") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            val counts = st.posts.flatMap(::topicsOf).filter { it !in hiddenTopics }.groupingBy { it }.eachCount()
            sOk(buildJsonObject { putJsonArray("topics") {
                counts.entries.sortedByDescending { it.value }.take(c.query("limit")?.toIntOrNull() ?: 8).forEach { (t, n) ->
                    addJsonObject { put("slug", t); put("label", "#$t"); put("followed", t in followed); put("reason", if (n == 1) "In 1 post" else "In $n posts") }
                }
            } })
        }
        m == "POST" && p == "/v1/status" -> {
            val body = c.str("body")?.trim().orEmpty()
            when {
                body.isEmpty() -> sErr(400, "empty")
                body.length > st.MAX_BODY -> sErr(413, "too_long")
                else -> StatusPostRow(UUID.randomUUID().toString(), me, body, System.currentTimeMillis())
                    .also { st.posts.add(0, it) }.let { sOk(postJson(it)) }
            }
        }
        parts.size >= 3 && parts[0] == "v1" && parts[1] == "status" && parts[2] != "feed" -> {
            val post = find(parts[2]) ?: return sErr(404, "not_found")
            val rest = parts.drop(3)
            when {
                m == "DELETE" && rest.isEmpty() ->
                    if (post.author != me) sErr(403, "not_author") else { st.posts.remove(post); sOk(buildJsonObject { put("ok", true) }) }
                m == "POST" && rest == listOf("react") -> {
                    val emoji = c.str("emoji").orEmpty()
                    if (emoji.isBlank()) return sErr(400, "emoji")
                    // Picking my current emoji again takes it back; otherwise it replaces my reaction.
                    val active = post.reactions[me]?.first != emoji
                    if (active) post.reactions[me] = emoji to System.currentTimeMillis() else post.reactions.remove(me)
                    sOk(buildJsonObject { put("active", active); put("emoji", emoji) })
                }
                m == "GET" && rest == listOf("reactions") -> sOk(buildJsonObject {
                    put("post_id", post.id)
                    putJsonArray("reactors") {
                        post.reactions.entries.sortedByDescending { it.value.second }.forEach { (uid, r) ->
                            addJsonObject {
                                put("user_id", uid); put("name", name(uid)); put("handle", handle(uid))
                                put("initials", initials(uid)); put("emoji", r.first); put("ts_ms", r.second)
                            }
                        }
                    }
                })
                m == "GET" && rest == listOf("replies") -> sOk(buildJsonArray { post.replies.filter(::seen).forEach { add(replyJson(it)) } })
                m == "POST" && rest == listOf("reply") -> {
                    val body = c.str("body")?.trim().orEmpty()
                    if (body.isEmpty()) return sErr(400, "empty")
                    if (body.length > st.MAX_BODY) return sErr(413, "too_long")
                    val r = StatusReplyRow(UUID.randomUUID().toString(), post.id, me, body, System.currentTimeMillis())
                    r.held = chats.restricts[post.author]?.containsKey(me) == true
                    post.replies.add(r)
                    sOk(replyJson(r))
                }
                m == "POST" && rest.size == 3 && rest[0] == "replies" && rest[2] == "react" -> {
                    val r = post.replies.firstOrNull { it.id == rest[1] } ?: return sErr(404, "not_found")
                    val emoji = c.str("emoji").orEmpty()
                    if (emoji.isBlank()) return sErr(400, "emoji")
                    val active = r.reactions[me] != emoji
                    if (active) r.reactions[me] = emoji else r.reactions.remove(me)
                    sOk(buildJsonObject { put("active", active); put("emoji", emoji) })
                }
                else -> null
            }
        }
        m == "GET" && p.startsWith("/v1/community/translate/") -> {
            val post = find(p.removePrefix("/v1/community/translate/")) ?: return sErr(404, "not_found")
            val lang = c.query("lang") ?: "ne"
            // No translator stands in here: text already written in the asked language's script comes back
            // as it is (same = true); anything else is refused.
            val devanagari = post.body.any { it in '\u0900'..'\u097F' }
            if ((lang == "ne" || lang == "hi") == devanagari)
                sOk(buildJsonObject { put("id", post.id); put("lang", lang); put("body", post.body); put("machine", false); put("same", true); put("cached", false) })
            else sErr(503, "translator_unavailable")
        }
        // Replies held on my posts from people I restricted, and approving one (which shows it to everyone).
        m == "GET" && p == "/v1/safety/restricts/comments" -> sOk(buildJsonObject { putJsonArray("comments") {
            st.posts.filter { it.author == me }.flatMap { it.replies }.filter { it.held }.forEach { r -> addJsonObject {
                put("surface", "status"); put("comment_id", r.id); put("post_id", r.postId); put("body", r.body); put("created_at_ms", r.at)
                putJsonObject("author") { put("handle", handle(r.author)); put("display_name", name(r.author)) }
            } }
        } })
        m == "POST" && p == "/v1/safety/restricts/comments/approve" -> {
            val r = st.posts.filter { it.author == me }.flatMap { it.replies }.firstOrNull { it.held && it.id == c.str("comment_id") && c.str("surface") == "status" }
                ?: return sErr(404, "not_found")
            r.held = false
            sOk(buildJsonObject { put("ok", true) })
        }
        m == "GET" && p == "/v1/whoami/ip" ->
            // Without a proxy's header, the caller is on this machine: its address, not the URL's host name.
            sOk(buildJsonObject { put("ip", c.req.getHeader("X-Forwarded-For")?.substringBefore(',')?.trim() ?: java.net.InetAddress.getLoopbackAddress().hostAddress) })
        m == "GET" && p == "/v1/trusted-ips" -> sOk(buildJsonArray { st.trusted[me]?.forEach { add(it) } })
        m == "POST" && p == "/v1/trusted-ips" -> {
            val ip = c.str("ip")?.trim().orEmpty()
            val list = st.trusted.getOrPut(me) { CopyOnWriteArrayList() }
            when {
                !isIp(ip) -> sErr(400, "invalid_ip")
                list.any { it.sv("ip") == ip } -> sErr(409, "exists")
                list.size >= st.MAX_TRUSTED -> sErr(429, "cap")
                else -> buildJsonObject {
                    put("id", UUID.randomUUID().toString()); put("owner_sub", me); put("ip", ip)
                    put("label", c.str("label")?.ifBlank { null }); put("added_at_ms", System.currentTimeMillis())
                }.also { list.add(it) }.let { sOk(it) }
            }
        }
        m == "DELETE" && p.startsWith("/v1/trusted-ips/") -> {
            val id = p.removePrefix("/v1/trusted-ips/")
            if (st.trusted[me]?.removeIf { it.sv("id") == id } == true) sOk(buildJsonObject { put("ok", true) }) else sErr(404, "not_found")
        }
        else -> null
    }
}

private fun kotlinx.serialization.json.JsonObjectBuilder.putJsonObjectReason(code: String) {
    put("reason", buildJsonObject { put("code", code); put("text", if (code == "following") "You follow this person" else "Recent on DigiNepal") })
}

/** An IPv4 dotted quad or an IPv6 address. */
private fun isIp(s: String): Boolean {
    val v4 = s.split('.')
    if (v4.size == 4 && v4.all { it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) && it.toInt() in 0..255 }) return true
    return s.contains(':') && s.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' } &&
        runCatching { java.net.InetAddress.getByName(s) is java.net.Inet6Address }.getOrDefault(false)
}
