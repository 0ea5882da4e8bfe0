/*
 * Wraps the recommendation endpoints as suspend calls that return parsed Kotlin values. Every
 * request goes through call, which runs callRecsApi on the IO dispatcher and hands back the raw
 * response body. Feed, clips and video rows are read as loose JSON trees, and any item that fails
 * to decode is dropped so the rest of the page survives. The other endpoints decode the whole body
 * straight into the serializable classes below, so a bad body there throws to the caller. Display
 * text switches to Nepali through AppLanguage.lang whenever a non-blank Nepali variant is present.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Recommendations API. */
object RecsApi {
    /**
     * Shared parser for every response in this object. Unknown keys are ignored, and a null sent
     * for a non-null field falls back to that field's default. Null fields are omitted when
     * encoding, and lenient mode accepts loosely quoted input.
     */
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true; isLenient = true }

    /** The personalized feed for one tab. */
    suspend fun feed(tab: String, cursor: String? = null, limit: Int = 20): FeedPage {
        // For tab "for you", no cursor and limit 20, this builds "tab=for+you&limit=20". The
        // cursor parameter is added only when one is given.
        val q = "tab=${enc(tab)}&limit=$limit" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        val v = getObj("/v1/recs/feed?$q")
        // When "items" is missing or is not an array, the page has no items instead of failing.
        val items = (v["items"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // The same item object is decoded as a post and also read for author_handle and rec.
            val post = runCatching { json.decodeFromJsonElement(Api.StatusPost.serializer(), o) }.getOrNull()
                ?: return@mapNotNull null  // skip a malformed item, don't kill the page
            FeedPost(post, o.str("author_handle"), rec(o["rec"]))
        }
        // If the server omits the tab, the requested tab is used. Flags that are missing or not
        // booleans count as false.
        return FeedPage(v.str("tab") ?: tab, v.bool("personalized") ?: false,
            v.bool("needs_onboarding") ?: false, items, v.str("next_cursor"))
    }

    /** The personalized clips reel. */
    suspend fun clips(cursor: String? = null, limit: Int = 10): ClipsPage {
        val q = "limit=$limit" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        val v = getObj("/v1/recs/clips?$q")
        // Same item parsing as the video rows.
        val (items, recs) = videosOf(v["items"])
        return ClipsPage(v.bool("personalized") ?: false, items, recs, v.str("next_cursor"))
    }

    /** Personalized video rows; the title follows the app language when a Nepali one is sent. */
    suspend fun videos(): List<VideoRow> {
        // If "rows" is absent or not an array, the result is an empty list.
        val arr = getObj("/v1/recs/videos")["rows"] as? JsonArray ?: JsonArray(emptyList())
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val (items, recs) = videosOf(o["items"])
            // With lang "ne" and no title_ne, this falls back to "title". With any other language,
            // title_ne is ignored.
            val title = (if (AppLanguage.lang == "ne") o.str("title_ne") else null) ?: o.str("title")
            // A row with no id or title is kept, with an empty string in its place.
            VideoRow(o.str("id") ?: "", title ?: "", items, recs)
        }
    }

    /** The personalized people directory; entries without a user id are dropped. */
    suspend fun people(limit: Int = 10): List<Person> {
        val s = call("GET", "/v1/recs/people?limit=$limit")
        // A malformed body throws here, unlike the per-item skipping in feed.
        return json.decodeFromString(PeopleEnv.serializer(), s).people.filter { it.user_id.isNotBlank() }
    }

    /** Personalized topic chip suggestions; entries without a slug are dropped. */
    suspend fun topicsSuggest(limit: Int = 8): List<TopicSuggestion> {
        val s = call("GET", "/v1/recs/topics/suggest?limit=$limit")
        return json.decodeFromString(TopicsEnv.serializer(), s).topics.filter { it.slug.isNotBlank() }
    }

    /** Explain one rec on the given surface. */
    suspend fun why(item: String, surface: String): Why {
        // Both values are URL-encoded so ids with spaces or '&' stay one parameter.
        val s = call("GET", "/v1/recs/why?item=${enc(item)}&surface=${enc(surface)}")
        return json.decodeFromString(Why.serializer(), s)
    }

    /** Apply a one-tap preference action. Returns the [Prefs] from the response, or null when
     *  they can't be read. */
    suspend fun feedback(action: String, item: String? = null, topic: String? = null, author: String? = null): Prefs? {
        // The body always has "action"; the other keys appear only when their argument is
        // non-null.
        val obj = buildJsonObject {
            put("action", action)
            item?.let { put("item", it) }
            topic?.let { put("topic", it) }
            // Accept either "handle" or "@handle"; the bare handle is sent.
            author?.let { put("author", it.trimStart('@')) }
        }
        val s = call("POST", "/v1/recs/feedback", obj.toString())
        // Only the decode is guarded: a failure inside call still propagates. An unreadable or
        // missing prefs field gives null.
        return runCatching { json.decodeFromString(FeedbackEnv.serializer(), s).prefs }.getOrNull()
    }

    /**
     * Throws when the body cannot be decoded as Prefs.
     */
    suspend fun prefs(): Prefs = json.decodeFromString(Prefs.serializer(), call("GET", "/v1/recs/prefs"))

    suspend fun putPrefs(changes: Map<String, Any?>): Prefs {
        // Each value goes through toJson, so mapOf("interests" to listOf("a"), "city" to null) is
        // sent as {"interests":["a"],"city":null}.
        val body = JsonObject(changes.mapValues { (_, v) -> toJson(v) }).toString()
        return json.decodeFromString(Prefs.serializer(), call("PUT", "/v1/recs/prefs", body))
    }

    // Videos that fail to decode are skipped; each kept video's "rec" goes into the id→Rec map.
    private fun videosOf(arr: kotlinx.serialization.json.JsonElement?): Pair<List<JhalakApi.Video>, Map<String, Rec>> {
        // The map is keyed by video id. A video without a usable rec stays in the list but has no
        // entry here, and a repeated id keeps the last rec.
        val m = mutableMapOf<String, Rec>()
        val list = (arr as? JsonArray)?.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // Videos decode with JhalakApi's own Json settings, not this object's parser.
            val v = runCatching { JhalakApi.json.decodeFromJsonElement(com.telriRen.gov.np.core.jhalak.JhalakApi.Video.serializer(), obj) }.getOrNull() ?: return@mapNotNull null
            // The rec is recorded only after its video decoded, so every map key matches a listed
            // video.
            rec(obj["rec"])?.let { m[v.id] = it }; v
        } ?: emptyList()
        return list to m
    }

    /**
     * Returns null for a missing, non-object or undecodable rec, never an exception.
     */
    private fun rec(el: kotlinx.serialization.json.JsonElement?): Rec? =
        (el as? JsonObject)?.let { runCatching { json.decodeFromJsonElement(Rec.serializer(), it) }.getOrNull() }

    suspend fun profile(): Learned = json.decodeFromString(Learned.serializer(), call("GET", "/v1/recs/profile"))

    /**
     * Passing keepFeedback = true appends "?keep_feedback=1"; otherwise the bare path is sent.
     */
    suspend fun clearHistory(keepFeedback: Boolean = false) { call("DELETE", "/v1/recs/history" + if (keepFeedback) "?keep_feedback=1" else "") }

    /**
     * Returns the response body as is, with no parsing.
     */
    suspend fun export(): String = call("GET", "/v1/recs/export")

    /**
     * Missing keys, JSON null, arrays and objects give null. A number or boolean gives its text,
     * so 5 becomes "5".
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.let { it.takeIf { p -> p !is JsonNull }?.contentOrNull }
    /**
     * Missing keys or values that are not booleans give null.
     */
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * Collections convert element by element, so nested lists keep their shape. Any other type,
     * maps included, is sent as its toString() text.
     */
    private fun toJson(v: Any?): kotlinx.serialization.json.JsonElement = when (v) {
        null -> JsonNull; is kotlinx.serialization.json.JsonElement -> v; is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v); is String -> JsonPrimitive(v); is Collection<*> -> JsonArray(v.map { toJson(it) }); else -> JsonPrimitive(v.toString())
    }

    /**
     * Throws if the body is not a JSON object, for example a bare array.
     */
    private suspend fun getObj(path: String): JsonObject = json.parseToJsonElement(call("GET", path)).jsonObject

    /**
     * Note the argument order differs: callRecsApi takes the path, then the body, then the method.
     */
    private suspend fun call(method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) { callRecsApi(path, body, method) }

    /**
     * Uses form encoding, so a space becomes '+'.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /** Cities offered in the feed-preferences city picker when the server sends none. */
    val FALLBACK_CITIES: List<String> = listOf(
        "Kathmandu", "Lalitpur", "Bhaktapur", "Pokhara", "Biratnagar", "Birgunj",
        "Bharatpur", "Butwal", "Dharan", "Nepalgunj", "Janakpur", "Dhangadhi",
    )

    /** Replaces the interests (onboarding pick); null when the save fails. */
    suspend fun replacePrefs(interests: List<String>, source: String): Prefs? =
        runCatching { putPrefs(mapOf("interests" to interests, "source" to source)) }.getOrNull()

    /** Clears everything the feed learned about me (the whole history, feedback included). */
    suspend fun deleteMyData() = clearHistory(keepFeedback = false)

    /**
     * One entry of Prefs.topics_catalog. display falls back to label when label_ne is null or
     * blank.
     */
    @kotlinx.serialization.Serializable
    data class CatalogTopic(
        val slug: String = "",
        val label: String = "",
        val label_ne: String? = null,
        val group: String? = null,
    ) { val display: String get() = if (AppLanguage.lang == "ne" && !label_ne.isNullOrBlank()) label_ne else label }

    /**
     * The author section of a Why explanation's controls.
     */
    @kotlinx.serialization.Serializable
    data class AuthorControl(
        val handle: String = "",
        val name: String = "",
        val muted: Boolean = false,
        val userId: String? = null,
        val label: String = "",
    )

    /**
     * Actions offered alongside a Why explanation. Both parts are empty when the server sends
     * none.
     */
    @Serializable
    data class Controls(
        val topics: List<TopicRef> = emptyList(),
        val author: AuthorControl? = null,
    )

    /**
     * recs may have fewer entries than items; look up by video id and treat absence as "no
     * reason".
     */
    data class ClipsPage(
        val personalized: Boolean,
        val items: List<JhalakApi.Video>,
        val recs: Map<String, Rec>,
        val nextCursor: String?,
    )

    /**
     * One decoded feed entry. handle comes from author_handle and rec from the item's rec, and
     * either may be null.
     */
    data class FeedPost(
        val post: Api.StatusPost,
        val handle: String?,
        val rec: Rec?,
    ) {
        /**
         * A post with id 42 gets the key "post:42".
         */
        val key: String get() = "post:${post.id}"

        // Handle normalized to a single leading '@', or null when blank
        val handleText: String? get() = handle?.trim()?.trimStart('@')?.takeIf { it.isNotEmpty() }?.let { "@$it" }
    }

    /**
     * nextCursor is null when the server sends none; it is what feed() takes as its cursor.
     */
    data class FeedPage(
        val tab: String,
        val personalized: Boolean,
        val needsOnboarding: Boolean,
        val items: List<FeedPost>,
        val nextCursor: String?,
    )

    /**
     * Only prefs is read from the feedback response; ok is not checked.
     */
    @Serializable
    private data class FeedbackEnv(val ok: Boolean = false, val prefs: Prefs? = null)

    /**
     * Decoded from the profile endpoint. Missing lists are empty, and personalized defaults to
     * true when absent.
     */
    @Serializable
    data class Learned(
        val topics: List<LearnedTopic> = emptyList(),
        val authors: List<LearnedAuthor> = emptyList(),
        val formats: List<LearnedFormat> = emptyList(),
        val signals_30d: Long = 0,
        val personalized: Boolean = true,
    )

    // Serializable data classes for learned author and learned format results.
    @Serializable
    data class LearnedAuthor(
        val handle: String = "",
        val name: String = "",
        val score: Double = 0.0,
    )

    /**
     * A content format and its learned score, 0.0 when missing.
     */
    @Serializable
    data class LearnedFormat(
        val format: String = "",
        val score: Double = 0.0,
    )

    /**
     * A hidden topic as listed in Prefs.hidden_topics.
     */
    @Serializable
    data class NamedTopic(
        val slug: String = "",
        val label: String = "",
    )

    /**
     * A topic and its learned score from the profile.
     */
    @Serializable
    data class LearnedTopic(
        val slug: String = "",
        val label: String = "",
        val score: Double = 0.0,
    )

    /**
     * An author listed in Prefs.muted_authors.
     */
    @Serializable
    data class MutedAuthor(
        val handle: String = "",
        val name: String = "",
    )

    /**
     * Envelope for the people response; a missing list decodes as empty.
     */
    @Serializable private data class PeopleEnv(val people: List<Person> = emptyList())

    /**
     * user_id defaults to empty, which is why people() filters out blank ids.
     */
    @Serializable
    data class Person(
        val user_id: String = "",
        val handle: String? = null,
        val name: String = "",
        val avatar_photo_id: String? = null,
        val verified: String? = null,
        val followers: Long = 0,
        val reason: String? = null,
    ) {
        // Handle with exactly one leading '@', or null when the handle is missing or blank.
        val handleText: String? get() {
            // "  @@ram " trims to "@@ram", then loses its '@' signs to "ram", giving "@ram".
            val h = handle?.trim()?.trimStart('@')
            return if (h.isNullOrEmpty()) null else "@$h"
        }
    }

    /**
     * Every field has a default, so a partial body still decodes. A null for a non-null field
     * takes its default.
     */
    @Serializable
    data class Prefs(
        val personalized: Boolean = true,
        val default_tab: String = "for_you",
        val interests: List<String> = emptyList(),
        val languages: List<String> = emptyList(),
        val lang_strict: Boolean = false,
        val city: String? = null,
        val city_opt_in: Boolean = false,
        val age_band: String? = null,
        val safer: Boolean = false,
        val under_18: Boolean = false,
        val hidden_topics: List<NamedTopic> = emptyList(),
        val muted_authors: List<MutedAuthor> = emptyList(),
        val topics_catalog: List<CatalogTopic> = emptyList(),
        val cities: List<String> = emptyList(),
        // Read and written by the feed preferences dialog (FeedPreferencesScreen.kt).
        val following_first: Boolean = false,
        val topics: List<String> = emptyList(),
        val formats: List<String> = emptyList(),
        val formats_catalog: List<String> = emptyList(),
        val include_trending: Boolean = false,
        val show_sensitive: Boolean = false,
    )

    /**
     * display falls back to text when text_ne is null or blank.
     */
    @Serializable
    data class Reason(
        val code: String = "",
        val text: String = "",
        val text_ne: String? = null,
    ) {
        // Nepali text when the app language is "ne" and a translation exists
        val display: String
            get() = if (AppLanguage.lang == "ne" && !text_ne.isNullOrBlank()) text_ne else text
    }

    /**
     * Why one item was recommended. Every field is optional, and explore defaults to false.
     */
    @Serializable
    data class Rec(
        val reason: Reason? = null,
        val signals: List<Signal> = emptyList(),
        val topics: List<TopicRef> = emptyList(),
        val explore: Boolean = false,
    )

    /** A labelled signal and its share. */
    @Serializable
    data class Signal(val label: String = "", val share: Double = 0.0)

    /**
     * For a 404 on /v1/recs/feed the message reads "HTTP 404 on /v1/recs/feed".
     */
    class RecsError(val code: Int, val path: String) : RuntimeException("HTTP $code on $path")

    /**
     * hidden defaults to false when the server omits it.
     */
    @Serializable
    data class TopicRef(val slug: String = "", val label: String = "", val hidden: Boolean = false)

    /**
     * followed defaults to false, and display falls back to label when label_ne is blank.
     */
    @Serializable
    data class TopicSuggestion(
        val slug: String = "",
        val label: String = "",
        val label_ne: String? = null,
        val followed: Boolean = false,
        val reason: String? = null,
    ) {
        // Nepali label when the app language is Nepali and one is present, otherwise the default label.
        val display: String get() = if (AppLanguage.lang == "ne" && !label_ne.isNullOrBlank()) label_ne else label
    }

    /**
     * Envelope for the topic suggestions; a missing list decodes as empty.
     */
    @Serializable
    private data class TopicsEnv(
        val topics: List<TopicSuggestion> = emptyList(),
    )

    /**
     * recs maps a video id to its Rec, and only some items may have one.
     */
    data class VideoRow(
        val id: String,
        val title: String,
        val items: List<JhalakApi.Video>,
        val recs: Map<String, Rec>,
    )

    /**
     * Decoded whole from the why endpoint. Controls defaults to empty when absent.
     */
    @Serializable
    data class Why(
        val item: String = "",
        val rec: Rec? = null,
        val controls: Controls = Controls(),
    )
}
