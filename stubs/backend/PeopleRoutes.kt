/*
 * People part of the backend stand-in: user search and listing, follows and follow requests,
 * followers and contacts, follow stats, DigiNumbers, the recommendation preferences and learned
 * profile, and the AI search/chat over what the backend holds. State is in memory.
 */
package backend

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** Follow edges (follower → followee), pending requests (requester → target) and other people-part state. */
internal object PeopleState {
    val follows = ConcurrentHashMap.newKeySet<Pair<String, String>>()
    val requests = ConcurrentHashMap<Pair<String, String>, Long>()
    val numbers = ConcurrentHashMap<String, String>()          // user id → DigiNumber
    val numberChanged = ConcurrentHashMap.newKeySet<String>()  // users who used their one change
    val offered = ConcurrentHashMap<String, List<String>>()    // user id → numbers last offered
    val lookup = ConcurrentHashMap<String, String>()           // user id → everyone | connections | nobody
    val recsPrefs = ConcurrentHashMap<String, JsonObject>()
    val feedback = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val events = ConcurrentHashMap<String, MutableList<JsonObject>>()   // user id → engagement events posted
    val searchDown = ConcurrentHashMap.newKeySet<String>()     // users whose search fails, as when the search service is down
    val prefsDown = ConcurrentHashMap.newKeySet<String>()      // users whose feed preferences can't be saved
    val random = SecureRandom()
}

private fun ok(body: JsonElement) = Backend.json(200, body)
private fun err(code: Int, e: String) = Backend.json(code, buildJsonObject { put("error", e) })
private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

internal fun Backend.peopleRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    val m = c.method
    val st = PeopleState
    fun follows(a: String, b: String) = (a to b) in st.follows
    fun status(of: String, to: String) = when {
        follows(of, to) -> "following"
        st.requests.containsKey(of to to) -> "requested"
        else -> "none"
    }
    fun card(id: String): JsonObject? = users[id]
    fun contact(id: String) = buildJsonObject {
        val u = card(id)
        put("user_id", id)
        put("display_name", u?.s("display_name").orEmpty())
        put("initials", u?.s("initials").orEmpty())
        put("verified", false)
        put("title", u?.s("title"))
        put("handle", u?.s("handle"))
    }
    fun number(id: String): String = st.numbers.getOrPut(id) {
        generateSequence { (1_000_000_000L + st.random.nextInt(Int.MAX_VALUE) % 9_000_000_000L).toString() }
            .first { it !in st.numbers.values }
    }
    fun connected(a: String, b: String) = follows(a, b) || follows(b, a)
    return when {
        // ── Users ──
        m == "GET" && p == "/v1/users/search" -> {
            if (me in st.searchDown) return err(503, "search_unavailable")
            val q = c.query("q").orEmpty().trim().lowercase()
            ok(buildJsonArray {
                if (q.isNotEmpty()) users.values.filter { u ->
                    u.s("user_id") != me && listOf("display_name", "handle", "title", "ministry").any { u.s(it)?.lowercase()?.contains(q) == true }
                }.forEach { u ->
                    val id = u.s("user_id")!!
                    add(buildJsonObject {
                        put("user_id", id); put("display_name", u.s("display_name").orEmpty()); put("initials", u.s("initials").orEmpty())
                        put("verified", false); put("status", status(me, id)); put("follows_me", follows(id, me)); put("handle", u.s("handle"))
                    })
                }
            })
        }
        m == "GET" && p == "/v1/users/list" -> ok(JsonArray(users.values.toList()))
        // ── Follows ──
        m == "GET" && p == "/v1/follows" -> ok(buildJsonObject {
            put("user_ids", JsonArray(st.follows.filter { it.first == me }.map { JsonPrimitive(it.second) }))
            put("requested", JsonArray(st.requests.keys.filter { it.first == me }.map { JsonPrimitive(it.second) }))
        })
        m == "POST" && p == "/v1/follows" -> {
            val to = c.str("user_id") ?: return err(400, "user_id_required")
            if (to == me || card(to) == null) return err(404, "not_found")
            // A follow is a request the other person answers, unless they already follow me.
            val created = !follows(me, to) && !st.requests.containsKey(me to to)
            if (follows(to, me)) { st.follows += me to to; st.requests.remove(me to to) }
            else if (!follows(me, to)) st.requests.putIfAbsent(me to to, System.currentTimeMillis())
            ok(buildJsonObject { put("user_id", to); put("created", created); put("status", status(me, to)) })
        }
        m == "DELETE" && p.startsWith("/v1/follows/") && p.count { it == '/' } == 3 -> {
            val to = p.removePrefix("/v1/follows/")
            st.follows -= me to to; st.requests.remove(me to to)
            ok(buildJsonObject { put("ok", true) })
        }
        m == "GET" && p == "/v1/follows/requests" -> ok(buildJsonObject {
            put("requests", JsonArray(st.requests.entries.filter { it.key.second == me }.sortedByDescending { it.value }.map { (k, at) ->
                JsonObject(contact(k.first) + ("created_at_ms" to JsonPrimitive(at)))
            }))
        })
        m == "POST" && p.startsWith("/v1/follows/requests/") && (p.endsWith("/accept") || p.endsWith("/decline")) -> {
            val from = p.removePrefix("/v1/follows/requests/").substringBefore('/')
            if (st.requests.remove(from to me) == null) return err(404, "no_request")
            val accept = p.endsWith("/accept")
            if (accept) st.follows += from to me
            ok(buildJsonObject { put("user_id", from); put("status", if (accept) "following" else "declined") })
        }
        m == "GET" && p == "/v1/followers" -> ok(JsonArray(st.follows.filter { it.second == me }.map { contact(it.first) }))
        m == "DELETE" && p.startsWith("/v1/followers/") -> {
            st.follows -= p.removePrefix("/v1/followers/") to me
            ok(buildJsonObject { put("ok", true) })
        }
        m == "GET" && p.startsWith("/v1/follows/stats/") -> {
            val id = p.removePrefix("/v1/follows/stats/")
            ok(buildJsonObject {
                put("user_id", id)
                put("followers", st.follows.count { it.second == id }); put("following", st.follows.count { it.first == id })
                put("status", status(me, id)); put("follows_me", follows(id, me)); put("requested_me", st.requests.containsKey(id to me))
                put("can_message", connected(me, id))
            })
        }
        // People I may message: everyone I follow or who follows me.
        m == "GET" && p == "/v1/contacts" -> ok(JsonArray(st.follows.flatMap { (a, b) -> listOfNotNull(b.takeIf { a == me }, a.takeIf { b == me }) }
            .distinct().filter { card(it) != null }.map { contact(it) }))
        // ── DigiNumber ──
        p.startsWith("/v1/diginumber/") -> diginumber(c, me, ::number, ::connected, ::contact, ::status)
        // ── Recommendations: prefs, learned profile, feedback, history ──
        p.startsWith("/v1/recs/") -> recs(c, me)
        // Engagement events (impressions, opens, dwell), kept per user.
        m == "POST" && p == "/v1/events/batch" -> {
            val batch = (c.body["events"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            st.events.getOrPut(me) { CopyOnWriteArrayList() } += batch
            ok(buildJsonObject { put("accepted", batch.size) })
        }
        // ── AI: search and chat over the profiles the backend holds ──
        m == "POST" && (p == "/v1/ai/search" || p == "/v1/ai/chat") -> {
            val t0 = System.currentTimeMillis()
            val q = (c.str("query") ?: c.str("message")).orEmpty().trim()
            val limit = c.str("limit")?.toIntOrNull() ?: 10
            val words = q.lowercase().split(Regex("\\s+")).filter { it.length > 1 }
            val hits = users.values.map { u -> u to words.count { w -> listOf("display_name", "title", "ministry").any { u.s(it)?.lowercase()?.contains(w) == true } } }
                .filter { it.second > 0 }.sortedByDescending { it.second }.take(limit).map { it.first }
            val ms = System.currentTimeMillis() - t0
            if (p == "/v1/ai/search") ok(buildJsonObject {
                put("status", "ok"); put("partner", "backend"); put("query", q); put("count", hits.size); put("latency_ms", ms)
                put("results", JsonArray(hits.map { u -> buildJsonObject {
                    put("id", u.s("user_id").orEmpty()); put("title", u.s("display_name").orEmpty())
                    put("snippet", listOfNotNull(u.s("title"), u.s("ministry")).filter { it.isNotBlank() }.joinToString(", ")); put("category", "people")
                } }))
            }) else ok(buildJsonObject {
                put("status", "ok"); put("partner", "backend"); put("model", "directory"); put("latency_ms", ms)
                put("answer", if (hits.isEmpty()) "I found nothing about \"$q\"." else
                    "I found ${hits.size}:\n" + hits.joinToString("\n") { u -> "- **${u.s("display_name")}** ${listOfNotNull(u.s("title"), u.s("ministry")).filter { it.isNotBlank() }.joinToString(", ")}" })
            })
        }
        else -> null
    }
}

private fun Backend.diginumber(
    c: Backend.Call, me: String, number: (String) -> String, connected: (String, String) -> Boolean,
    contact: (String) -> JsonObject, status: (String, String) -> String,
): MockResponse {
    val st = PeopleState
    val p = c.path.removePrefix("/v1/diginumber/")
    val deadline = (users[me]?.get("created_at_ms")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: System.currentTimeMillis()) + 30L * 24 * 3600 * 1000
    fun eligible() = me !in st.numberChanged && System.currentTimeMillis() < deadline
    fun mine() = buildJsonObject {
        put("number", number(me)); put("kind", "personal"); put("lookup", st.lookup[me] ?: "everyone")
        put("change", buildJsonObject { put("eligible", eligible()); put("deadline_ms", deadline) })
    }
    return when {
        c.method == "GET" && p == "me" -> ok(mine())
        c.method == "GET" && p == "me/options" -> {
            val opts = if (eligible()) List(5) { (1_000_000_000L + (st.random.nextLong() and Long.MAX_VALUE) % 9_000_000_000L).toString() }
                .filter { it !in st.numbers.values } else emptyList()
            st.offered[me] = opts
            ok(buildJsonObject {
                put("eligible", eligible()); put("deadline_ms", deadline)
                put("options", JsonArray(opts.map { buildJsonObject { put("number", it) } }))
            })
        }
        c.method == "POST" && p == "me/change" -> {
            val n = c.str("number").orEmpty()
            when {
                !eligible() -> err(409, "change_locked")
                n !in st.offered[me].orEmpty() || n in st.numbers.values -> err(400, "not_offered")
                else -> { st.numbers[me] = n; st.numberChanged += me; st.offered.remove(me); ok(mine()) }
            }
        }
        c.method == "GET" && p == "me/settings" -> ok(buildJsonObject { put("lookup", st.lookup[me] ?: "everyone") })
        c.method == "PUT" && p == "me/settings" -> {
            val v = c.str("lookup")
            if (v !in setOf("everyone", "connections", "nobody")) return err(400, "invalid_lookup")
            st.lookup[me] = v!!; ok(buildJsonObject { put("lookup", v) })
        }
        c.method == "GET" && p == "me/vcard" -> {
            val u = users[me]
            MockResponse().setResponseCode(200).setHeader("Content-Type", "text/vcard").setBody(
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:${u?.s("display_name").orEmpty()}\r\nTITLE:${u?.s("title").orEmpty()}\r\n" +
                    "ORG:${u?.s("ministry").orEmpty()}\r\nTEL;TYPE=CELL:${number(me)}\r\nEND:VCARD\r\n")
        }
        c.method == "GET" && p.startsWith("user/") -> {
            val ref = java.net.URLDecoder.decode(p.removePrefix("user/"), "UTF-8")
            val id = users.values.firstOrNull { it.s("user_id") == ref || it.s("handle") == ref.trimStart('@') }?.s("user_id")
                ?: return err(404, "not_found")
            ok(buildJsonObject { put("number", number(id)) })
        }
        c.method == "GET" && p.all { it.isDigit() } && p.isNotEmpty() -> {
            if (p.length !in 6..12) return err(400, "invalid")
            val id = st.numbers.entries.firstOrNull { it.value == p }?.key ?: return err(404, "not_found")
            val setting = st.lookup[id] ?: "everyone"
            if (id != me && (setting == "nobody" || setting == "connections" && !connected(me, id))) return err(404, "not_found")
            val card = contact(id)
            ok(buildJsonObject {
                put("number", p); put("kind", "personal")
                put("card", buildJsonObject {
                    put("public_id", id); put("handle", card.s("handle")); put("display_name", card.s("display_name").orEmpty())
                    put("initials", card.s("initials").orEmpty())
                })
                put("relation", buildJsonObject {
                    put("self", id == me); put("status", status(me, id)); put("follows_me", (id to me) in st.follows)
                    put("requested_me", st.requests.containsKey(id to me)); put("can_message", connected(me, id)); put("can_call", connected(me, id))
                    put("blocked_by_me", false)
                })
            })
        }
        else -> err(404, "no such endpoint: ${c.method} ${c.path}")
    }
}

private fun Backend.recs(c: Backend.Call, me: String): MockResponse? {
    val st = PeopleState
    val p = c.path
    fun prefs() = st.recsPrefs[me] ?: buildJsonObject { put("personalized", true); put("default_tab", "for_you") }
    return when {
        c.method == "GET" && p == "/v1/recs/prefs" -> ok(prefs())
        c.method == "PUT" && p == "/v1/recs/prefs" -> {
            if (me in st.prefsDown) return err(503, "prefs_unavailable")
            st.recsPrefs[me] = JsonObject(prefs() + c.body.filterKeys { it != "source" }); ok(st.recsPrefs[me]!!)
        }
        c.method == "POST" && p == "/v1/recs/feedback" -> {
            val action = c.str("action") ?: return err(400, "action_required")
            st.feedback.getOrPut(me) { mutableListOf() } += JsonObject(c.body + ("at_ms" to JsonPrimitive(System.currentTimeMillis())))
            // Hiding a topic, muting an author or following a topic changes the prefs the answer carries.
            val cur = prefs()
            fun list(k: String) = (cur[k] as? JsonArray)?.toList().orEmpty()
            val next = when (action) {
                "hide_topic" -> c.str("topic")?.let { t -> JsonObject(cur + ("hidden_topics" to JsonArray(list("hidden_topics") + buildJsonObject { put("slug", t); put("label", t) }))) }
                "unhide_topic" -> c.str("topic")?.let { t -> JsonObject(cur + ("hidden_topics" to JsonArray(list("hidden_topics").filter { (it as? JsonObject)?.s("slug") != t }))) }
                "mute_author" -> c.str("author")?.let { a -> JsonObject(cur + ("muted_authors" to JsonArray(list("muted_authors") + buildJsonObject { put("handle", a) }))) }
                "unmute_author" -> c.str("author")?.let { a -> JsonObject(cur + ("muted_authors" to JsonArray(list("muted_authors").filter { (it as? JsonObject)?.s("handle") != a }))) }
                "follow_topic" -> c.str("topic")?.let { t -> JsonObject(cur + ("topics" to JsonArray(list("topics").filter { (it as? JsonPrimitive)?.contentOrNull != t } + JsonPrimitive(t)))) }
                "unfollow_topic" -> c.str("topic")?.let { t -> JsonObject(cur + ("topics" to JsonArray(list("topics").filter { (it as? JsonPrimitive)?.contentOrNull != t }))) }
                else -> null
            }
            next?.let { st.recsPrefs[me] = it }
            ok(buildJsonObject { put("ok", true); put("prefs", prefs()) })
        }
        c.method == "GET" && p == "/v1/recs/profile" -> {
            val fb = st.feedback[me].orEmpty()
            fun score(k: String) = fb.mapNotNull { it.s(k) }.groupingBy { it }.eachCount()
            ok(buildJsonObject {
                put("topics", JsonArray(score("topic").map { (t, n) -> buildJsonObject { put("slug", t); put("label", t); put("score", n.toDouble()) } }))
                put("authors", JsonArray(score("author").map { (a, n) -> buildJsonObject { put("handle", a); put("score", n.toDouble()) } }))
                put("signals_30d", fb.count { (it.s("at_ms")?.toLongOrNull() ?: 0) > System.currentTimeMillis() - 30L * 24 * 3600 * 1000 })
                put("personalized", (prefs()["personalized"] as? JsonPrimitive)?.contentOrNull != "false")
            })
        }
        c.method == "DELETE" && p == "/v1/recs/history" -> {
            // keep_feedback=1 keeps the one-tap feedback; otherwise everything learned goes.
            if (c.query("keep_feedback") != "1") st.feedback.remove(me)
            ok(buildJsonObject { put("ok", true) })
        }
        c.method == "GET" && p == "/v1/recs/export" -> ok(buildJsonObject {
            put("user_id", me); put("prefs", prefs()); put("feedback", JsonArray(st.feedback[me].orEmpty()))
        })
        c.method == "GET" && p == "/v1/recs/people" -> {
            val limit = c.query("limit")?.toIntOrNull() ?: 10
            // People I don't follow yet, those who follow me first.
            ok(buildJsonObject { put("people", JsonArray(users.values.mapNotNull { it.s("user_id") }
                .filter { it != me && (me to it) !in st.follows }
                .sortedByDescending { (it to me) in st.follows }.take(limit).map { id ->
                    val u = users[id]!!
                    buildJsonObject {
                        put("user_id", id); put("name", u.s("display_name").orEmpty()); put("handle", u.s("handle"))
                        put("followers", st.follows.count { it.second == id })
                        put("reason", if ((id to me) in st.follows) "Follows you" else u.s("ministry"))
                    }
                })) })
        }
        else -> null
    }
}
