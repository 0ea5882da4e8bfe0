package com.telriRen.gov.np.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// This part of the ChatSafety object covers startup from saved preferences,
// persisting mutes and quiet threads, attaching to a user, resetting state,
// handling realtime frames, and refreshing everything from the server. The members
// below are declared in the other parts and are used here:
//   var metas: Map<String, ThreadMeta> (private set)
//   private var events: Map<String, List<SystemEvent>>
//   var blocked: List<PersonCard> (private set)
//   var restricted: List<PersonCard> (private set)
//   private var privacy: Privacy
//   var requests: List<RequestRow> (private set)
//   var myHandle: String?
//   var version: Int (private set)
//   private var hiddenItems: Set<String>
//   private var blockedAuthors: Set<String>
//   fun metaFor(vararg keys: String): ThreadMeta?
//   fun putMeta(meta: ThreadMeta, s: String? = null)
//   private fun addEvents(keys: List<String>, list: List<SystemEvent>)
//   private fun JSONObject.str(k: String): String
//   private fun parseMeta(o: JSONObject, threadFallback: String = ..., publicFallback: String = ...): ThreadMeta
//   private fun parseEvent(o: JSONObject): SystemEvent?
//   private fun parseCards(arr: JSONArray?): List<PersonCard>
//   private fun parsePrivacy(o: JSONObject): Privacy
//   private fun parseRequests(arr: JSONArray?): List<RequestRow>
//   classes Mute, PersonCard, Privacy, RequestRow, SystemEvent, ThreadMeta
object ChatSafety {

    @Volatile
    private var appCtx: Context? = null
    private var clockJob: Job? = null
    private var detach: (() -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Refresh coalescing. Stable scope so a new refresh call doesn't fan out.
    private var refreshJob: Job? = null
    private var lastRefreshMs: Long = 0

    // Mute end times (0 = no end) and quiet thread keys as last saved to preferences.
    @Volatile
    private var persistedMutes: Map<String, Long> = emptyMap()
    @Volatile
    private var persistedQuiet: Set<String> = emptySet()

    private var attachedUser: String = ""

    // ---- Helpers ----

    fun isBlocked(vararg keys: String): Boolean {
        val meta = metaFor(*keys)
        if (meta != null && meta.blocked) return true
        val blockedCards = blocked
        for (s in keys) {
            // Empty keys are skipped, so a card with an empty ID can't match them.
            if (s.isNullOrEmpty()) continue
            if (blockedCards.any { card -> card.userId == s || card.publicId == s }) return true
        }
        return false
    }

    // ---- Startup ----

    fun init(ctx: Context) {
        // Only the first call loads preferences. Later contexts are ignored.
        if (appCtx == null) {
            appCtx = ctx.applicationContext
            try {
                val sp = ctx.getSharedPreferences("diginpl.chat_safety", Context.MODE_PRIVATE)
                val raw = sp.getString("mutes", "{}") ?: "{}"
                val obj = org.json.JSONObject(raw)
                persistedMutes = obj.keys().asSequence()
                    .associateWith { obj.optLong(it) }
                persistedQuiet = sp.getStringSet("quiet", emptySet()).orEmpty().toSet()
            } catch (_: Throwable) { /* best effort only */ }
        }
    }

    private fun persist() {
        val ctx = appCtx ?: return
        val now = System.currentTimeMillis()
        val raw = org.json.JSONObject().apply {
            metas.forEach { (id, m) ->
                if (m.mute.activeAt(now)) {
                    // A stored 0 means the mute has no end. Both an always-on mute and one with no
                    // until time are written as 0.
                    put(id, if (m.mute.always || m.mute.untilMs == null) 0L else m.mute.untilMs)
                }
            }
        }
        val quietIds = java.util.HashSet<String>()
        metas.forEach { (id, m) ->
            if (m.restricted || m.request) quietIds.add(id)
        }
        requests.forEach { req ->
            quietIds.add(req.thread)
            quietIds.add(req.publicId)
        }
        // These fields mirror exactly what is written to preferences below.
        persistedMutes = raw.keys().asSequence().associateWith { raw.optLong(it) }
        persistedQuiet = quietIds
        try {
            ctx.getSharedPreferences("diginpl.chat_safety", Context.MODE_PRIVATE).edit()
                .putString("mutes", raw.toString())
                .putStringSet("quiet", quietIds)
                .apply()
        } catch (_: Throwable) { }
    }

    // ---- Lifecycle ----

    fun attach(userId: String, ctx: Context? = null) {
        if (ctx != null) init(ctx)
        // Switching to a different user wipes all in-memory state and the saved preferences before
        // the new user is recorded.
        if (attachedUser.isNotEmpty() && attachedUser != userId) reset()
        attachedUser = userId
        // Register the realtime hook once; the returned function detaches it.
        if (detach == null) {
            detach = Realtime.onChatSafety { type, o -> handleFrame(type, o) }
        }
        if (clockJob == null) clockJob = scope.launch { clockLoop() }
        if (userId.isNotEmpty() && myHandle == null) {
            scope.launch { fetchMyHandle(userId) }
        }
    }

    fun reset() {
        // Drop realtime hook
        detach?.invoke()
        // Clearing the hook lets the next attach register it again.
        detach = null
        attachedUser = ""
        metas = emptyMap()
        events = emptyMap()
        blocked = emptyList()
        restricted = emptyList()
        privacy = Privacy()
        requests = emptyList()
        myHandle = null
        hiddenItems = emptySet()
        blockedAuthors = emptySet()
        // The version change tells observers that every list was cleared.
        version++
        try {
            appCtx?.getSharedPreferences("diginpl.chat_safety", Context.MODE_PRIVATE)
                ?.edit()?.clear()?.apply()
        } catch (_: Throwable) { }
        persistedMutes = emptyMap()
        persistedQuiet = emptySet()
    }

    fun handleFrame(type: String, o: org.json.JSONObject) {
        when (type) {
            "safety-changed" -> refresh()
            "thread-meta" -> {
                val m = o.optJSONObject("meta") ?: return
                putMeta(parseMeta(m, o.str("thread"), o.str("thread_public_id")))
            }
            "thread-system" -> {
                val ev = o.optJSONObject("event") ?: return
                val e = parseEvent(ev) ?: return
                // The event is filed under both the thread key and the public ID.
                val ids = listOf(o.str("thread"), o.str("thread_public_id"))
                addEvents(ids, listOf(e))
            }
        }
    }

    // ---- Refresh: thread meta, then the four safety lists, one after another ----

    /** Coalesces bursts of refresh() calls and applies a 1.5s leading-edge throttle. */
    fun refresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // A forced refresh skips both the in-flight check and the 1.5s window, and it still moves
        // lastRefreshMs. For example, a call at 1000 ms followed by another at 2000 ms drops the
        // second one unless it is forced.
        if (!force && refreshJob?.isActive == true) return
        if (!force && now - lastRefreshMs < 1500L) return
        lastRefreshMs = now
        refreshJob = scope.launch { refreshNow() }
    }

    // ---- refresh ----

    suspend fun refreshNow() {
        val token = Api.sessionToken
        // Without a session token nothing is fetched, persisted or versioned.
        if (token.isNullOrEmpty()) return
        // 1) Thread metas.
        try {
            val envelope = Api.rawJson("GET", "/v1/chat/threads/meta")
            val root = org.json.JSONObject(envelope)
            val arr = root.optJSONArray("threads")
            val next = HashMap<String, ThreadMeta>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val meta = parseMeta(obj)
                    // The same meta is stored under both the thread key and the public ID, so
                    // metaFor succeeds with either one. An empty key is never stored.
                    if (meta.thread.isNotEmpty()) next[meta.thread] = meta
                    if (meta.threadPublicId.isNotEmpty()) next[meta.threadPublicId] = meta
                }
            }
            // Threads missing from the server payload keep their keys but fall
            // back to default safety state.
            val merged = HashMap<String, ThreadMeta>()
            for ((k, v) in metas) {
                // A thread the server no longer returns keeps its key but loses its events,
                // blocks, restrictions, request flag and mute, so lookups still find it. Threads
                // in the new payload replace these on the next line.
                merged[k] = next[k] ?: defaultsLike(v)
            }
            merged.putAll(next)
            metas = merged
        } catch (_: Throwable) { }

        // 2) Blocks / restricts / privacy / requests, each in its own try/catch.
        runCatching {
            val envelope = Api.rawJson("GET", "/v1/safety/blocks")
            val arr = org.json.JSONObject(envelope).optJSONArray("blocked")
            blocked = parseCards(arr)
        }
        runCatching {
            val envelope = Api.rawJson("GET", "/v1/safety/restricts")
            val arr = org.json.JSONObject(envelope).optJSONArray("restricted")
            restricted = parseCards(arr)
        }
        runCatching {
            val envelope = Api.rawJson("GET", "/v1/safety/privacy")
            val o = org.json.JSONObject(envelope)
            privacy = parsePrivacy(o)
        }
        runCatching {
            val envelope = Api.rawJson("GET", "/v1/chat/requests")
            val o = org.json.JSONObject(envelope)
            requests = parseRequests(o.optJSONArray("requests"))
        }
        // Persisting happens only after the requests list is fetched, so the quiet set includes
        // the request threads and public IDs from this refresh.
        persist()
        version++
    }

    private fun defaultsLike(v: ThreadMeta): ThreadMeta = v.copy(
        events = emptyList(),
        blockedBy = null,
        restrictedBy = null,
        mute = Mute(false, null, false),
        blocked = false, restricted = false, request = false,
    )
}
