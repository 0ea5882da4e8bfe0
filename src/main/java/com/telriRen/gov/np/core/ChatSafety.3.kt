package com.telriRen.gov.np.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for per-thread settings (themes, nicknames, quick reaction, mute, group)
 * and the system-event feed, plus an in-memory registry of loaded [ThreadMeta].
 */
object ChatSafety {

    /** Thread key -> meta, kept in memory and written out via persist(). */
    var metas: Map<String, ThreadMeta> = emptyMap(); private set
    var events: Map<String, List<SystemEvent>> = emptyMap(); private set
    var themes: List<ThemeRef> = emptyList(); private set
    var version: Int = 0; private set

    /** Re-fetch a thread's meta (and recent system events) from the server. */
    suspend fun loadThread(thread: String) {
        // This thread has no server meta.
        if (thread.isEmpty() || thread == "singha") return
        try {
            val o = JSONObject(Api.rawJson("GET", "/v1/chat/threads/${thread.enc()}/meta"))
            putMeta(parseMeta(o, thread))
        } catch (_: Throwable) {}
        // This has its own try so events still load when the meta request fails. Errors from
        // either request are dropped without notice.
        try {
            val o = JSONObject(Api.rawJson("GET", "/v1/chat/threads/${thread.enc()}/events?limit=200"))
            val arr = o.optJSONArray("events") ?: JSONArray()
            val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ChatSafety::parseEvent) }
            // Events are stored under the requested key and under the meta's thread and public id,
            // so a lookup by any of them finds the same list. Empty or repeated keys are skipped
            // in addEvents.
            addEvents(listOfNotNull(thread, metaFor(thread)?.thread, metaFor(thread)?.threadPublicId), list)
        } catch (_: Throwable) {}
    }

    suspend fun loadThemes() {
        // Themes are fetched only once. If the response yields no themes, the list stays empty and
        // the next call tries again.
        if (themes.isNotEmpty()) return
        try {
            val o = JSONObject(Api.rawJson("GET", "/v1/chat/themes"))
            val arr = o.optJSONArray("themes") ?: return
            val parsed = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ChatSafety::parseTheme) }
            if (parsed.isNotEmpty()) themes = parsed
        } catch (_: Throwable) {}
    }

    /**
     * The same meta is indexed by thread, public id and the key it was requested as. version rises
     * on every store so readers can tell the map changed.
     */
    private fun putMeta(m: ThreadMeta, requestedAs: String? = null) {
        val next = metas.toMutableMap()
        if (m.thread.isNotEmpty()) next[m.thread] = m
        if (m.threadPublicId.isNotEmpty()) next[m.threadPublicId] = m
        if (!requestedAs.isNullOrEmpty()) next[requestedAs] = m
        metas = next
        persist()
        version += 1
    }

    private fun addEvents(keys: List<String>, list: List<SystemEvent>) {
        if (list.isEmpty()) return
        val next = events.toMutableMap()
        // Each key gets a merged list: incoming events whose id is already stored are dropped,
        // then the list is sorted by at and only the newest 400 are kept. An empty batch returns
        // before anything changes.
        for (k in keys.filter { it.isNotEmpty() }.distinct()) {
            val have = next[k].orEmpty()
            val knownIds = have.map { it.id }.toHashSet()
            next[k] = (have + list.filter { it.id !in knownIds })
                .sortedBy { it.at }.takeLast(400)
        }
        events = next
    }

    private fun errorText(e: Throwable): String {
        // Errors that are not ServerError get code 0 and fall through to the connection message
        // unless their message contains moderation_blocked.
        val code = (e as? Api.ServerError)?.code ?: 0
        val msg = e.message.orEmpty()
        return when {
            code == 422 || "moderation_blocked" in msg -> nl(
                "That can't be used. Try something else.",
                "यो प्रयोग गर्न मिल्दैन। अर्को प्रयास गर्नुहोस्।"
            )
            code == 429 -> nl(
                "Too many changes. Try again later.",
                "धेरै परिवर्तन भयो। केही बेरपछि प्रयास गर्नुहोस्।"
            )
            code == 404 -> nl(
                "This chat isn't available right now.",
                "यो च्याट अहिले उपलब्ध छैन।"
            )
            code == 400 -> nl(
                "That didn't work. Check and try again.",
                "मिलेन। जाँचेर फेरि प्रयास गर्नुहोस्।"
            )
            else -> nl(
                "Couldn't save. Check your connection and try again.",
                "सेभ हुन सकेन। इन्टरनेट जाँचेर फेरि प्रयास गर्नुहोस्।"
            )
        }
    }

    /**
     * Returns null on success, otherwise a message from errorText to show the user.
     */
    private suspend fun putThread(
        thread: String,
        path: String,
        body: JSONObject,
    ): String? = try {
        val o = JSONObject(Api.rawJson("PUT", "/v1/chat/threads/${thread.enc()}/$path", body.toString()))
        putMeta(parseMeta(o, thread), thread)
        null
    } catch (e: Throwable) { errorText(e) }

    /**
     * A blank or whitespace-only nickname is sent as JSON null.
     */
    suspend fun setNickname(thread: String, userId: String, nickname: String?): String? =
        putThread(
            thread, "nickname",
            JSONObject()
                .put("user_id", userId)
                .put("nickname", nickname?.trim()?.ifEmpty { null } ?: JSONObject.NULL),
        )

    /**
     * accent is sent only with the custom theme and is ignored otherwise.
     */
    suspend fun setTheme(thread: String, themeId: String, accent: String? = null): String? =
        putThread(
            thread, "theme",
            JSONObject().put("theme", themeId).let { b ->
                if (themeId == "custom" && accent != null) b.put("accent", accent) else b
            },
        )

    /** Sets the thread's quick-reaction emoji; null is sent as JSON null. */
    suspend fun setQuickReaction(thread: String, emoji: String?): String? =
        putThread(
            thread, "quick-reaction",
            JSONObject().put("emoji", emoji ?: JSONObject.NULL),
        )

    suspend fun setMute(thread: String, duration: String): String? =
        putThread(thread, "mute", JSONObject().put("duration", duration))

    /** Rename a group (PUT .../group, sending `name`). */
    suspend fun renameGroup(thread: String, name: String): String? =
        putThread(thread, "group", JSONObject().put("name", name.trim()))

    /** Set/clear the group photo via the same PUT .../group (`photo_id`). */
    suspend fun setGroupPhoto(thread: String, photoId: String?): String? =
        putThread(thread, "group", JSONObject().put("photo_id", photoId ?: JSONObject.NULL))
}
