package com.telriRen.gov.np.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object RecsApi {
    /**
     * Unknown server fields are ignored and wrongly typed or null values fall back to defaults, so
     * new or changed response fields don't fail decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true; isLenient = true }

    /** The personalized feed for one tab. */
    suspend fun feed(tab: String, cursor: String? = null, limit: Int = 20): FeedPage {
        // The cursor is added only on later pages; tab and cursor are encoded, while limit is an
        // Int and needs no encoding.
        val q = "tab=${enc(tab)}&limit=$limit" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        val v = getObj("/v1/recs/feed?$q")
        // A missing or non-array "items" gives an empty page rather than an error.
        val items = (v["items"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val post = runCatching { json.decodeFromJsonElement(Api.StatusPost.serializer(), o) }.getOrNull()
                ?: return@mapNotNull null  // skip a malformed item, don't kill the page
            FeedPost(post, o.str("author_handle"), o["rec"].rec())
        }
        // Absent fields fall back: the requested tab, false for both flags, and a null
        // next_cursor.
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
        val arr = getObj("/v1/recs/videos")["rows"] as? JsonArray ?: JsonArray(emptyList())
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val (items, recs) = videosOf(o["items"])
            // Falls back to "title" when the language isn't "ne" or "title_ne" is missing, then to
            // "".
            val title = (if (AppLanguage.lang == "ne") o.str("title_ne") else null) ?: o.str("title")
            VideoRow(o.str("id") ?: "", title ?: "", items, recs)
        }
    }

    /** The personalized people directory; entries without a user id are dropped. */
    suspend fun people(limit: Int = 10): List<Person> {
        val s = call("GET", "/v1/recs/people?limit=$limit")
        // Unlike feed, a malformed envelope here throws instead of being skipped.
        return json.decodeFromString(PeopleEnv.serializer(), s).people.filter { it.user_id.isNotBlank() }
    }

    /** Personalized topic chip suggestions; entries without a slug are dropped. */
    suspend fun topicsSuggest(limit: Int = 8): List<TopicSuggestion> {
        val s = call("GET", "/v1/recs/topics/suggest?limit=$limit")
        return json.decodeFromString(TopicsEnv.serializer(), s).topics.filter { it.slug.isNotBlank() }
    }

    /** Explain one rec on the given surface. */
    suspend fun why(item: String, surface: String): Why {
        val s = call("GET", "/v1/recs/why?item=${enc(item)}&surface=${enc(surface)}")
        return json.decodeFromString(Why.serializer(), s)
    }

    /** Apply a one-tap preference action. Returns the [Prefs] from the response, or null when
     *  they can't be read. */
    suspend fun feedback(action: String, item: String? = null, topic: String? = null, author: String? = null): Prefs? {
        val obj = buildJsonObject {
            put("action", action)
            item?.let { put("item", it) }
            topic?.let { put("topic", it) }
            // Accept either "handle" or "@handle"; the bare handle is sent.
            author?.let { put("author", it.trimStart('@')) }
        }
        val s = call("POST", "/v1/recs/feedback", obj.toString())
        // Only decoding failures become null; errors from call still propagate.
        return runCatching { json.decodeFromString(FeedbackEnv.serializer(), s).prefs }.getOrNull()
    }

}
