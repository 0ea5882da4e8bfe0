/*
 * Holds the signed-in user's chat-safety state in one object that Compose can observe: per-thread
 * metadata keyed by both thread id and public id, system events, blocked and restricted people,
 * privacy settings, message requests, themes and locally hidden items. attach registers a realtime
 * hook and starts a one-minute clock. refresh and refreshNow pull thread metas and the four safety
 * lists from the server. persist then writes mute expiries and quiet keys to shared preferences,
 * so isMuted and isQuiet can still answer before any meta is loaded. Most write actions call the
 * server first, then patch local state and return null on success or a user-facing error text.
 * savePrivacy is the exception: it applies its change first and rolls it back on failure. State is
 * changed by assigning a new map, list or set, usually followed by a version increment.
 */
package com.telriRen.gov.np.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat-safety layer: process-wide observable state for thread metadata
 * (mute / restrict / request), system events, blocked and restricted
 * people, privacy settings, message requests and chat themes.
 *
 * Thread-model convention: lookups accept several keys (thread id,
 * thread public id, …); null or empty keys are skipped.
 */
object ChatSafety {
    // ── Theme ────────────────────────────────────────────────────────

    /** Secondary-text colours for the meta lines in dark / light mode. */
    private const val META_DARK = "#94A3B8"
    private const val META_LIGHT = "#475569"

    /** Built-in themes, each with a light and a dark set of tokens. */
    val palette: List<ThemeRef> = listOf(
        builtin("default", "Default", "#FFFFFF", listOf("#2563EB"), "#F1F5F9", "#0F172A", "#2563EB",
            "#0B1220", listOf("#2563EB"), "#1E293B", "#F1F5F9", "#60A5FA"),
        builtin("himalaya", "Himalaya", "#EEF4FB", listOf("#1E3A8A", "#2563EB"), "#FFFFFF", "#0F172A", "#1D4ED8",
            "#0A1628", listOf("#1E3A8A", "#2563EB"), "#16233A", "#E2E8F0", "#93C5FD"),
        builtin("dashain", "Dashain", "#FFF7ED", listOf("#B91C1C", "#C2410C"), "#FFEDD5", "#431407", "#C2410C",
            "#1C0F0A", listOf("#B91C1C", "#C2410C"), "#2A1A12", "#FDE8D7", "#FB923C"),
        builtin("tihar", "Tihar", "#FFFBEB", listOf("#6D28D9", "#A21CAF"), "#FEF3C7", "#451A03", "#B45309",
            "#160F24", listOf("#6D28D9", "#A21CAF"), "#2A1F3D", "#F5F3FF", "#FBBF24"),
        builtin("laligurans", "Laligurans", "#FFF1F2", listOf("#BE123C", "#9F1239"), "#FFE4E6", "#4C0519", "#BE123C",
            "#1F0A10", listOf("#BE123C", "#9F1239"), "#2E1219", "#FFE4E6", "#FB7185"),
        builtin("monsoon", "Monsoon", "#F0FDF4", listOf("#047857", "#0F766E"), "#DCFCE7", "#052E16", "#047857",
            "#06140F", listOf("#047857", "#0F766E"), "#10261D", "#D1FAE5", "#34D399"),
        builtin("midnight", "Midnight", "#EEF2FF", listOf("#312E81", "#4338CA"), "#E0E7FF", "#1E1B4B", "#4338CA",
            "#05051A", listOf("#312E81", "#4338CA"), "#1A1A3A", "#E0E7FF", "#A5B4FC"),
        builtin("ocean", "Ocean", "#F0F9FF", listOf("#0369A1", "#0E7490"), "#E0F2FE", "#082F49", "#0369A1",
            "#041521", listOf("#0369A1", "#0E7490"), "#0C2A3D", "#E0F2FE", "#38BDF8"),
        builtin("sunset", "Sunset", "#FFF7ED", listOf("#C2410C", "#BE185D"), "#FFE4E6", "#4A1D1F", "#C2410C",
            "#1A0D12", listOf("#C2410C", "#BE185D"), "#2B1720", "#FFE4E6", "#FDBA74"),
        builtin("mono", "Mono", "#FFFFFF", listOf("#111827"), "#F3F4F6", "#111827", "#111827",
            "#000000", listOf("#E5E7EB"), "#1F2937", "#F9FAFB", "#E5E7EB", "#111827"),
    )

    /** Accent swatches offered for a custom theme. */
    val customAccents: List<String> = listOf(
        "#2563EB", "#0891B2", "#0D9488", "#16A34A", "#65A30D", "#CA8A04",
        "#EA580C", "#DC2626", "#DB2777", "#9333EA", "#4F46E5", "#475569",
    )

    /**
     * Hex ("#RRGGBB" or "#AARRGGBB") → [Color]. Six-digit input is made
     * fully opaque. Unparseable input degrades to [Color.Unspecified].
     */
    private fun parseHex(hex: String): Color {
        // Whitespace and one leading '#' are removed, so ' #2563EB ' and '2563EB' parse the same
        // way.
        val h = hex.trim().removePrefix("#")
        return try {
            when (h.length) {
                // Six digits carry no alpha, so the value is ORed with an opaque alpha byte. For
                // example, '000000' becomes opaque black rather than fully transparent.
                6 -> Color(h.toLong(16) or 0xFF000000)
                // With eight digits the leading pair is taken as the alpha channel, as given.
                8 -> Color(h.toLong(16))
                else -> Color.Unspecified
            }
        } catch (_: Throwable) {
            // Non-hex characters make toLong throw and end up here. parseTokens tests for
            // Color.Unspecified and rejects such input, while toTokens passes it through
            // unchanged.
            Color.Unspecified
        }
    }

    /**
     * Builds one light or dark token set from hex strings. The outgoing background is a list, so a
     * theme can use one fill colour or two.
     */
    private fun toTokens(
        bg: String, out: List<String>, outText: String,
        inBg: String, inText: String, accent: String, meta: String,
    ): ThemeTokens = ThemeTokens(
        bg = parseHex(bg),
        outBg = out.map { parseHex(it) },
        outText = parseHex(outText),
        inBg = parseHex(inBg),
        inText = parseHex(inText),
        accent = parseHex(accent),
        meta = parseHex(meta),
    )

    /**
     * Light tokens always use white outgoing text and META_LIGHT. Dark tokens use dOutText, which
     * defaults to white and is overridden only by the last palette entry, together with META_DARK.
     * The ThemeRef accent stays null for every built-in.
     */
    @Suppress("LongParameterList")
    private fun builtin(
        id: String, name: String,
        lBg: String, out: List<String>, lIn: String, lInText: String, lAccent: String,
        dBg: String, dOut: List<String>, dIn: String, dInText: String, dAccent: String,
        dOutText: String = "#FFFFFF",
    ): ThemeRef = ThemeRef(
        id,
        name,
        null,
        light = toTokens(lBg, out, "#FFFFFF", lIn, lInText, lAccent, META_LIGHT),
        dark = toTokens(dBg, dOut, dOutText, dIn, dInText, dAccent, META_DARK),
    )

    // ── Contrast (WCAG) ──────────────────────────────────────────────
    //
    // Derive a readable foreground (white or black) for a background
    // colour from the WCAG relative luminance and contrast ratio.

    private fun luminanceChannel(f: Float): Double {
        // Linearises one sRGB channel in the range 0..1: small values are scaled linearly and
        // larger ones follow the 2.4 power curve.
        val c = f.toDouble()
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** Relative luminance (WCAG). */
    private fun luminance(col: Color): Double =
        luminanceChannel(col.red) * 0.2126 +
        luminanceChannel(col.green) * 0.7152 +
        luminanceChannel(col.blue) * 0.0722

    /** WCAG contrast ratio between two colours. */
    private fun contrast(a: Color, b: Color): Double {
        // Worked example for a white background: contrast with white is 1.05/1.05 = 1, and
        // contrast with black is 1.05/0.05 = 21.
        val la = luminance(a); val lb = luminance(b)
        val hi = maxOf(la, lb); val lo = minOf(la, lb)
        // The 0.05 offset keeps the ratio finite for pure black and bounds the result between 1
        // and 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** White or black — whichever reads better on [bg]. */
    fun onColor(bg: Color): Color =
        if (contrast(Color.White, bg) >= contrast(Color.Black, bg)) {
            // Ties go to white because of >=. On a white background black wins, 21 to 1, as traced
            // in contrast.
            Color.White
        } else {
            Color.Black
        }

    /**
     * Starts from the first palette entry and swaps in only the outgoing bubble fill, its text
     * colour and the accent. Background, incoming bubble and meta colours stay those of the first
     * theme. The accent hex is kept unchanged on the ThemeRef. An unparseable hex produces
     * Color.Unspecified tokens rather than an error.
     */
    fun customTheme(accentHex: String): ThemeRef {
        val base = palette.first()
        val accent = parseHex(accentHex)
        // onColor picks black or white text for the chosen accent, and the light and dark token
        // sets share that choice.
        val onAccent = onColor(accent)
        return ThemeRef(
            "custom", "Custom", accentHex,
            light = base.light.copy(outBg = listOf(accent), outText = onAccent, accent = accent),
            dark = base.dark.copy(outBg = listOf(accent), outText = onAccent, accent = accent),
        )
    }

    /** Resolve a theme id (+ optional custom accent) to a [ThemeRef], or
     *  null when unknown. */
    fun builtinTheme(id: String, accent: String? = null): ThemeRef? {
        // A "custom" id without an accent falls through to the palette lookup. No built-in is
        // named custom, so the result is null.
        if (id == "custom" && accent != null) return customTheme(accent)
        return palette.firstOrNull { it.id == id }
    }

    // ── Internal storage ─────────────────────────────────────────────

    /** Neutral prefs backing the theme cache + active theme. */
    private const val PREFS = "diginpl.chat_safety"

    /**
     * Stays null until init runs. While it is null, persist and reset skip all preference access.
     */
    @Volatile
    private var appCtx: Context? = null
    /**
     * Assigned by attach and never cleared in this object, so later attach calls do not start a
     * second clock loop.
     */
    private var clockJob: Job? = null
    /**
     * Non-null while the realtime hook is registered. reset invokes and clears it, which lets the
     * next attach register the hook again.
     */
    private var detach: (() -> Unit)? = null
    /**
     * Start time of the last launched refresh, used by the 1.5 s throttle in refresh.
     */
    private var lastRefreshMs: Long = 0L
    /**
     * The job of the last launched refresh. While it is active, unforced refresh calls return
     * without doing anything.
     */
    private var refreshJob: Job? = null

    /**
     * Coroutines launched here run on the main dispatcher. SupervisorJob keeps one failing child
     * from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A single ThreadMeta is stored under its thread id and its public id, and also under the
     * requested key after a PUT. Callers should look entries up through metaFor.
     */
    var metas: Map<String, ThreadMeta> by mutableStateOf(emptyMap())
        private set
    /**
     * Keyed like metas. addEvents keeps each list sorted by ts and capped at 400 entries.
     */
    var events: Map<String, List<SystemEvent>> by mutableStateOf(emptyMap())
        private set
    /**
     * Replaced wholesale by refreshNow. unblock also filters a card out locally before the forced
     * refresh returns.
     */
    var blocked: List<PersonCard> by mutableStateOf(emptyList())
        private set
    /**
     * Replaced wholesale by refreshNow. unrestrict also filters a card out locally before the
     * forced refresh returns.
     */
    var restricted: List<PersonCard> by mutableStateOf(emptyList())
        private set
    /**
     * savePrivacy sets this optimistically and restores the previous value if the PUT fails.
     */
    var privacy: Privacy by mutableStateOf(Privacy())
        private set
    /**
     * Sorted newest first by parseRequests. Its thread and public ids also feed isQuiet and the
     * persisted quiet set.
     */
    var requests: List<RequestRow> by mutableStateOf(emptyList())
        private set
    /**
     * Filled once by loadThemes. reset leaves this list untouched.
     */
    var themes: List<ThemeRef> by mutableStateOf(emptyList())
        private set
    /**
     * Stored without a leading '@'. canModerate compares handles against it; it stays null until
     * fetchMyHandle succeeds.
     */
    var myHandle: String? by mutableStateOf(null)
        internal set
    /**
     * Change counter, bumped after refreshes, meta puts, resets and request deletions, so
     * observers can react to any of these.
     */
    var version: Int by mutableIntStateOf(0)
        private set

    /** Wall-clock tick (ms), updated from outside this object so that
     *  observers of time-dependent state recompose. */
    var clock: Long by mutableStateOf(System.currentTimeMillis())
        /**
         * Besides outside writers, clockLoop writes this once a minute after attach.
         */
        internal set

    /** Persisted mute expiries (ms, 0 = muted forever) and quiet keys,
     *  used by [isMuted] / [isQuiet] when no [ThreadMeta] is loaded. */
    @Volatile
    private var persistedMutes: Map<String, Long> = emptyMap()
    /**
     * Quiet thread keys from the last init or persist. A key is quiet if its meta was restricted
     * or a request, or if it appeared in a request row.
     */
    @Volatile
    private var persistedQuiet: Set<String> = emptySet()

    /** Which server user this store is attached to. */
    private var attachedUser: String = ""

    /** Items hidden locally ("kind:id") and authors blocked locally (ids or handles). */
    var hiddenItems: Set<String> by mutableStateOf(emptySet())
        /**
         * Kept in memory only: nothing here writes it to preferences, and reset empties it.
         */
        private set
    /**
     * Grows through block and reportContent and shrinks through unblock. Entries may be user ids,
     * public ids or handles.
     */
    var blockedAuthors: Set<String> by mutableStateOf(emptySet())
        private set

    // ── Lookups ──────────────────────────────────────────────────────

    /** First [ThreadMeta] found under any of the non-empty [keys]. */
    fun metaFor(vararg keys: String?): ThreadMeta? {
        // Reads the state once, so every key is checked against the same snapshot. Keys are tried
        // in argument order, so the earliest key with a meta wins when two keys map to different
        // metas.
        val metas = metas
        for (key in keys) {
            if (!key.isNullOrEmpty()) {
                val meta = metas[key]
                if (meta != null) return meta
            }
        }
        return null
    }

    /** System events stored under any of [keys] or the matching meta's
     *  thread ids, de-duplicated by event id and sorted. */
    fun eventsFor(vararg keys: String?): List<SystemEvent> {
        val events = events
        // Keyed by event id, so an event stored under both the thread id and the public id appears
        // only once. A later copy with the same id replaces the earlier one.
        val merged = LinkedHashMap<String, SystemEvent>()
        for (key in keys) {
            if (!key.isNullOrEmpty()) {
                events[key]?.forEach { merged[it.id] = it }
            }
        }
        // Adding the meta's own ids means a call with only one of them still finds events filed
        // under the other.
        val meta = metaFor(*keys)
        if (meta != null) {
            for (key in listOf(meta.thread, meta.threadPublicId)) {
                events[key]?.forEach { merged[it.id] = it }
            }
        }
        // Oldest first by `ts`. Order of insertion into the map does not matter here.
        return merged.values.sortedBy { it.ts }
    }

    /**
     * A loaded meta decides on its own: its mute state wins even over a persisted entry that says
     * muted. Persisted values are used only when no meta matches, and 0 there means no expiry.
     * Example: an entry until 5000 is muted at now 4000 and not muted at now 6000.
     */
    fun isMuted(vararg keys: String?): Boolean {
        val now = System.currentTimeMillis()
        val meta = metaFor(*keys)
        if (meta != null) return meta.mute.activeAt(now)
        for (key in keys) {
            if (!key.isNullOrEmpty()) {
                val until = persistedMutes[key]
                if (until != null && (until == 0L || until > now)) return true
            }
        }
        return false
    }

    /**
     * Checks three sources in order: a loaded meta flagged restricted or request, a current
     * request row matching by thread or public id, and the persisted quiet set. The persisted set
     * covers keys before any refresh has run.
     */
    fun isQuiet(vararg keys: String?): Boolean {
        val meta = metaFor(*keys)
        if (meta != null && (meta.restricted || meta.request)) return true
        val requests = requests
        for (key in keys) {
            if (!key.isNullOrEmpty() && requests.any { it.thread == key || it.publicId == key }) {
                return true
            }
        }
        for (key in keys) {
            if (!key.isNullOrEmpty() && key in persistedQuiet) return true
        }
        return false
    }

    // ── Startup, persistence, lifecycle, realtime frames, refresh ──

    // ---- Helpers ----

    fun isBlocked(vararg keys: String): Boolean {
        // The meta flag is checked first. Otherwise a key counts as blocked only if it equals a
        // blocked card's user id or public id; handles alone never match here, unlike in
        // isAuthorBlocked.
        val meta = metaFor(*keys)
        if (meta != null && meta.blocked) return true
        val blockedCards = blocked
        for (s in keys) {
            if (s.isNullOrEmpty()) continue
            if (blockedCards.any { card -> card.userId == s || card.publicId == s }) return true
        }
        return false
    }

    // ---- Startup ----

    fun init(ctx: Context) {
        // Only the first call loads anything; later calls, including those from attach, do
        // nothing. The mutes entry is a JSON object mapping each key to an expiry in ms, in the
        // form persist writes it.
        if (appCtx == null) {
            appCtx = ctx.applicationContext
            try {
                val sp = ctx.getSharedPreferences("diginpl.chat_safety", Context.MODE_PRIVATE)
                val raw = sp.getString("mutes", "{}") ?: "{}"
                val obj = org.json.JSONObject(raw)
                persistedMutes = obj.keys().asSequence()
                    .associateWith { obj.optLong(it) }
                // If the stored JSON is corrupt, the catch leaves both persisted values empty
                // instead of failing startup.
                persistedQuiet = sp.getStringSet("quiet", emptySet()).orEmpty().toSet()
            } catch (_: Throwable) { /* best effort only */ }
        }
    }

    /**
     * Rebuilds both persisted sets from live state. A key with a loaded meta takes that meta's
     * current state; other keys keep their old entry only while it is still valid. Without a
     * context from init, nothing happens, not even the in-memory update.
     */
    private fun persist() {
        val ctx = appCtx ?: return
        val now = System.currentTimeMillis()
        val raw = org.json.JSONObject().apply {
            // Worked example at now 1000: persisted {a:0, b:500}, neither key loaded, keeps a (0
            // means forever) and drops b as expired.
            persistedMutes.forEach { (id, until) ->
                if (id !in metas && (until == 0L || until > now)) put(id, until)
            }
            // A meta muted with always set or with no end is stored as 0, and one muted until 5000
            // is stored as 5000. An unmuted meta adds nothing, which drops any older entry for its
            // key.
            metas.forEach { (id, m) ->
                if (m.mute.activeAt(now)) {
                    put(id, if (m.mute.always || m.mute.untilMs == null) 0L else m.mute.untilMs)
                }
            }
        }
        // Quiet keys without a loaded meta are carried over. Loaded metas and current request rows
        // decide all the others.
        val quietIds = persistedQuiet.filterTo(java.util.HashSet<String>()) { it !in metas }
        metas.forEach { (id, m) ->
            if (m.restricted || m.request) quietIds.add(id)
        }
        requests.forEach { req ->
            quietIds.add(req.thread)
            quietIds.add(req.publicId)
        }
        // The in-memory copies are updated before the write, so isMuted and isQuiet see the new
        // values even if the preference write throws.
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
        // init runs first, so persisted mutes are in place before anything else reads them.
        if (ctx != null) init(ctx)
        // Switching to a different user clears all state, the preference file included, and
        // detaches the hook. The first attach, when attachedUser is still empty, does not reset.
        if (attachedUser.isNotEmpty() && attachedUser != userId) reset()
        attachedUser = userId
        // Register the realtime hook once; the returned function detaches it.
        if (detach == null) {
            // Registration happens after any reset above, so frames for the new user reach
            // handleFrame.
            detach = Realtime.onChatSafety { type, o -> handleFrame(type, o) }
        }
        // The clock loop starts only when no job has been stored yet.
        if (clockJob == null) clockJob = scope.launch { clockLoop() }
        // The handle is fetched whenever none is known. reset clears it, so this fetch runs again
        // after every user switch.
        if (userId.isNotEmpty() && myHandle == null) {
            scope.launch { fetchMyHandle(userId) }
        }
    }

    /**
     * Clears user-specific state and the shared preference file. appCtx, clockJob, themes,
     * lastRefreshMs and refreshJob are left as they are.
     */
    fun reset() {
        // Drop realtime hook
        detach?.invoke()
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
        version++
        try {
            appCtx?.getSharedPreferences("diginpl.chat_safety", Context.MODE_PRIVATE)
                ?.edit()?.clear()?.apply()
        } catch (_: Throwable) { }
        // Persisted copies are cleared in memory too, so isMuted and isQuiet stop reporting the
        // previous user's threads.
        persistedMutes = emptyMap()
        persistedQuiet = emptySet()
    }

    fun handleFrame(type: String, o: org.json.JSONObject) {
        // Unknown frame types are ignored. A frame missing its nested meta or event object returns
        // without any change.
        when (type) {
            "safety-changed" -> refresh()
            "thread-meta" -> {
                val m = o.optJSONObject("meta") ?: return
                // The frame's own thread and thread_public_id fill in when the nested meta omits
                // them.
                putMeta(parseMeta(m, o.str("thread"), o.str("thread_public_id")))
            }
            "thread-system" -> {
                val ev = o.optJSONObject("event") ?: return
                val e = parseEvent(ev) ?: return
                // The event is filed under both ids from the frame. addEvents drops whichever of
                // them is empty.
                val ids = listOf(o.str("thread"), o.str("thread_public_id"))
                addEvents(ids, listOf(e))
            }
        }
    }

    // ---- Refresh: thread meta, then the four safety lists, one after another ----

    /** Coalesces bursts of refresh() calls and applies a 1.5s leading-edge throttle. */
    fun refresh(force: Boolean = false) {
        // Worked example: a call at 0 ms launches a refresh. A call at 1000 ms returns even if
        // that job has finished. A call at 1600 ms, with the job finished, launches again. force
        // skips both checks.
        val now = System.currentTimeMillis()
        if (!force && refreshJob?.isActive == true) return
        if (!force && now - lastRefreshMs < 1500L) return
        lastRefreshMs = now
        refreshJob = scope.launch { refreshNow() }
    }

    // ---- refresh ----

    suspend fun refreshNow() {
        val token = Api.sessionToken
        // With no session token nothing is fetched, and neither persistence nor version changes.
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
                    // Each meta is stored under both of its ids, so either key finds it.
                    if (meta.thread.isNotEmpty()) next[meta.thread] = meta
                    if (meta.threadPublicId.isNotEmpty()) next[meta.threadPublicId] = meta
                }
            }
            // Threads missing from the server payload keep their keys but fall
            // back to default safety state.
            val merged = HashMap<String, ThreadMeta>()
            for ((k, v) in metas) {
                // Example: local keys x and y, and the server returns only x. x takes the server
                // value; y becomes defaultsLike(y), which keeps its nicknames, theme and group but
                // loses its block, restrict, request and mute state.
                merged[k] = next[k] ?: defaultsLike(v)
            }
            // putAll adds server threads not known locally and lets server values win for every
            // key it returned.
            merged.putAll(next)
            metas = merged
        } catch (_: Throwable) { }

        // 2) Blocks / restricts / privacy / requests, each in its own try/catch.
        runCatching {
            // Each list call fails on its own: a failing list keeps its previous value while the
            // others still update.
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
        // persist runs after every list has loaded, so quiet keys reflect the new metas and
        // request rows.
        persist()
        version++
    }

    // Updates the shared clock once a minute, forever.
    private suspend fun clockLoop() {
        while (true) {
            delay(60_000)
            // isMuted reads System.currentTimeMillis directly. This field only gives observers a
            // value that changes once a minute.
            clock = System.currentTimeMillis()
        }
    }

    // Loads the user's public handle without the leading "@"; failures are ignored.
    private suspend fun fetchMyHandle(userId: String) {
        try {
            val pub = Api.userPublic(userId)
            // For example, '  @h1 ' becomes 'h1'. A blank or missing handle leaves myHandle null,
            // so a later attach tries again.
            myHandle = pub?.handle?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) { /* ignore */ }
    }

    /**
     * Keeps the ids, kind, nicknames, theme, quick reaction, group, peer privacy flags and
     * updatedAtMs. Resets events and every block, restrict, request and mute field.
     */
    private fun defaultsLike(v: ThreadMeta): ThreadMeta = v.copy(
        events = emptyList(),
        blockedBy = null,
        restrictedBy = null,
        mute = Mute(false, null, false),
        blocked = false, restricted = false, request = false,
    )

    // ── Per-thread settings and system events ──

    /** Re-fetch a thread's meta (and recent system events) from the server. */
    suspend fun loadThread(thread: String) {
        // This thread has no server meta.
        if (thread.isEmpty() || thread == "singha") return
        try {
            // Meta and events are fetched in separate try blocks, so a failed meta request does
            // not stop the events from loading.
            val o = JSONObject(Api.rawJson("GET", "/v1/chat/threads/${thread.enc()}/meta"))
            // The thread argument becomes the fallback thread id when the response omits one.
            putMeta(parseMeta(o, thread))
        } catch (_: Throwable) {}
        try {
            val o = JSONObject(Api.rawJson("GET", "/v1/chat/threads/${thread.enc()}/events?limit=200"))
            val arr = o.optJSONArray("events") ?: JSONArray()
            val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ChatSafety::parseEvent) }
            // metaFor runs after the meta put above, so events land under the thread argument and
            // under any ids the server returned. listOfNotNull drops absent ids, and addEvents
            // drops empty or repeated keys.
            addEvents(listOfNotNull(thread, metaFor(thread)?.thread, metaFor(thread)?.threadPublicId), list)
        } catch (_: Throwable) {}
    }

    suspend fun loadThemes() {
        // After one non-empty load this returns at once. An empty or failed response leaves themes
        // empty, so the next call tries again.
        if (themes.isNotEmpty()) return
        try {
            val o = JSONObject(Api.rawJson("GET", "/v1/chat/themes"))
            val arr = o.optJSONArray("themes") ?: return
            // Entries whose tokens fail and that match no built-in are dropped by parseTheme.
            val parsed = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ChatSafety::parseTheme) }
            if (parsed.isNotEmpty()) themes = parsed
        } catch (_: Throwable) {}
    }

    /**
     * Every put replaces the whole map, writes persistence and bumps version, so a single meta
     * change is visible to all key lookups at once.
     */
    private fun putMeta(m: ThreadMeta, requestedAs: String? = null) {
        val next = metas.toMutableMap()
        if (m.thread.isNotEmpty()) next[m.thread] = m
        if (m.threadPublicId.isNotEmpty()) next[m.threadPublicId] = m
        // requestedAs lets a PUT made with a key the response does not echo still find the new
        // meta under that key.
        if (!requestedAs.isNullOrEmpty()) next[requestedAs] = m
        metas = next
        persist()
        version += 1
    }

    private fun addEvents(keys: List<String>, list: List<SystemEvent>) {
        if (list.isEmpty()) return
        val next = events.toMutableMap()
        // Each key gets a merged list: incoming events whose id is already stored are dropped,
        // then the list is sorted by ts and only the newest 400 are kept. An empty batch returns
        // before anything changes.
        for (k in keys.filter { it.isNotEmpty() }.distinct()) {
            val have = next[k].orEmpty()
            val knownIds = have.map { it.id }.toHashSet()
            // Example: 395 events are stored and 10 new ones with later ts arrive. After the merge
            // there are 405, and the 5 oldest are dropped.
            next[k] = (have + list.filter { it.id !in knownIds })
                .sortedBy { it.ts }.takeLast(400)
        }
        events = next
    }

    /**
     * Maps a failure to a text pair for nl. The checks run top to bottom: 422 or a message
     * containing moderation_blocked, then 429, 404 and 400. Any other failure, including
     * non-server errors whose code reads as 0, gets the connection text.
     */
    private fun errorText(e: Throwable): String {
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
     * Shared PUT path for per-thread settings. On success it stores the response meta, also under
     * the thread argument, and returns null. On any failure, including a body that is not JSON, it
     * returns the errorText string.
     */
    private suspend fun putThread(
        thread: String,
        path: String,
        body: JSONObject,
    ): String? = try {
        // thread is URL-encoded so it fits into a single path segment.
        val o = JSONObject(Api.rawJson("PUT", "/v1/chat/threads/${thread.enc()}/$path", body.toString()))
        putMeta(parseMeta(o, thread), thread)
        null
    } catch (e: Throwable) { errorText(e) }

    /**
     * A null, empty or whitespace-only nickname is sent as JSON null.
     */
    suspend fun setNickname(thread: String, userId: String, nickname: String?): String? =
        putThread(
            thread, "nickname",
            JSONObject()
                .put("user_id", userId)
                .put("nickname", nickname?.trim()?.ifEmpty { null } ?: JSONObject.NULL),
        )

    /**
     * accent is sent only together with the custom theme id; with any built-in id it is dropped.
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

    /**
     * duration is passed through as given. The resulting mute state is read back from the response
     * meta.
     */
    suspend fun setMute(thread: String, duration: String): String? =
        putThread(thread, "mute", JSONObject().put("duration", duration))

    /** Rename a group (PUT .../group, sending `name`). */
    suspend fun renameGroup(thread: String, name: String): String? =
        putThread(thread, "group", JSONObject().put("name", name.trim()))

    /** Set/clear the group photo via the same PUT .../group (`photo_id`). */
    suspend fun setGroupPhoto(thread: String, photoId: String?): String? =
        putThread(thread, "group", JSONObject().put("photo_id", photoId ?: JSONObject.NULL))

    // ── Images, blocks, restricts, restricted comments ──

    /** Upload a JPEG (already base64) → returns the attachment id, or null on failure. */
    suspend fun uploadImage(jpegBase64: String): String? = try {
        // An empty or missing id in the response returns null, just as a failure does.
        val body = JSONObject().put("mime", "image/jpeg").put("base64", jpegBase64).toString()
        val res = Api.rawJson("POST", "/v1/community/image", body)
        str(JSONObject(res), "id").ifEmpty { null }
    } catch (_: Throwable) { null }

    // Looks up the thread meta for the given keys and stores the transformed copy, if one exists.
    private fun patchMeta(keys: Array<out String>, transform: (ThreadMeta) -> ThreadMeta) {
        // Nothing changes when no meta is loaded for any key. Otherwise the copy goes through
        // putMeta, so it is persisted and bumps version.
        val cur = metaFor(*keys) ?: return
        putMeta(transform(cur))
    }

    /** Block a person on the server, then refresh local state and Connections. */
    suspend fun block(userId: String, threadKeys: Array<String>): String? = try {
        // The server call comes first. If it throws, no local state changes and only the error
        // text is returned.
        val body = JSONObject().put("user_id", userId).toString()
        Api.rawJson("POST", "/v1/safety/blocks", body)
        blockedAuthors = blockedAuthors + userId
        // The user id is tried before the thread keys. The local copy also clears its restriction
        // flags before the forced refresh reloads server state.
        patchMeta(arrayOf(userId, *threadKeys)) {
            it.copy(blocked = true, restricted = false, restrictedPendingReview = false)
        }
        refresh(force = true)
        Connections.refresh()
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun unblock(userId: String, threadKeys: Array<String>): String? = try {
        // The user id is URL-encoded into the path.
        Api.rawJson("DELETE", "/v1/safety/blocks/" + enc(userId))
        val remaining = blockedAuthors - userId
        // Example: a blocked card with user id u1, public id p1 and handle h1, and blockedAuthors
        // {u1, h1, p9}. unblock(u1) leaves {p9}.
        val cardKeys = blocked.filter { it.userId == userId || it.publicId == userId }
            .flatMap { listOf(it.userId, it.publicId, it.handle) }.filterNotNull().toSet()
        blockedAuthors = remaining - cardKeys
        patchMeta(arrayOf(userId, *threadKeys)) { it.copy(blocked = false) }
        blocked = blocked.filterNot { it.userId == userId || it.publicId == userId }
        refresh(force = true)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun restrict(userId: String, threadKeys: Array<String>): String? = try {
        val body = JSONObject().put("user_id", userId).toString()
        Api.rawJson("POST", "/v1/safety/restricts", body)
        // A new restriction is marked as pending review on the local copy.
        patchMeta(arrayOf(userId, *threadKeys)) { it.copy(restricted = true, restrictedPendingReview = true) }
        refresh(force = true)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    suspend fun unrestrict(userId: String, threadKeys: Array<String>): String? = try {
        Api.rawJson("DELETE", "/v1/safety/restricts/" + enc(userId))
        patchMeta(arrayOf(userId, *threadKeys)) { it.copy(restricted = false, restrictedPendingReview = false) }
        restricted = restricted.filterNot { it.userId == userId || it.publicId == userId }
        refresh(force = true)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    /**
     * Any failure returns an empty list. Entries that are not objects are skipped, and a missing
     * author gives an empty handle and name.
     */
    suspend fun restrictedComments(): List<PendingComment> = try {
        val res = Api.rawJson("GET", "/v1/safety/restricts/comments")
        val arr = JSONObject(res).optJSONArray("comments")
        val out = ArrayList<PendingComment>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val author = o.optJSONObject("author") ?: JSONObject()
            out.add(
                PendingComment(
                    surface = str(o, "surface"),
                    commentId = str(o, "comment_id"),
                    postId = str(o, "post_id"),
                    body = str(o, "body"),
                    authorHandle = str(author, "handle"),
                    authorName = str(author, "display_name"),
                    createdAtMs = o.optLong("created_at_ms"),
                )
            )
        }
        out
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Returns null on success or the errorText string on failure; no local state changes here.
     */
    suspend fun approveComment(surface: String, commentId: String): String? = try {
        val body = JSONObject().put("surface", surface).put("comment_id", commentId).toString()
        Api.rawJson("POST", "/v1/safety/restricts/comments/approve", body)
        null
    } catch (e: Throwable) {
        errorText(e)
    }

    // ── Privacy, requests, reports, hidden items and authors ──

    suspend fun savePrivacy(p: Privacy): String? {
        // The new values show at once. A failed PUT restores the previous value, and a successful
        // PUT whose body cannot be parsed keeps p.
        val prev = privacy
        privacy = p // optimistic
        return try {
            val o = JSONObject()
                .put("hide_online", p.hideOnline)
                .put("hide_read_receipts", p.hideReadReceipts)
                .put("dm_policy", p.dmPolicy)
            val raw = Api.rawJson("PUT", "/v1/safety/privacy", o.toString())
            try { privacy = parsePrivacy(JSONObject(raw)) } catch (e: Throwable) {}
            null
        } catch (e: Throwable) { privacy = prev; errorText(e) }
    }

    /**
     * On success the request row is removed, and the meta's request flag is cleared unless the
     * thread is restricted; a restricted meta still keeps the thread quiet.
     */
    suspend fun acceptRequest(thread: String): String? = try {
        Api.rawJson("POST", "/v1/chat/requests/${enc(thread)}/accept")
        // The argument may be either a thread or a public id, so rows matching either are dropped,
        // and their keys stop being kept quiet.
        persistedQuiet = persistedQuiet - requests.filter { it.thread == thread || it.publicId == thread }.flatMap { listOf(it.thread, it.publicId) }.toSet() - thread
        requests = requests.filter { it.thread != thread && it.publicId != thread }
        patchMeta(arrayOf(thread)) { if (it.restricted) it else it.copy(request = false) }
        refresh(force = true)
        Connections.refresh()
        null
    } catch (e: Throwable) { errorText(e) }

    /**
     * Unlike acceptRequest, this leaves the meta alone and does not refresh; it persists and bumps
     * version directly.
     */
    suspend fun deleteRequest(thread: String): String? = try {
        Api.rawJson("POST", "/v1/chat/requests/${enc(thread)}/delete")
        persistedQuiet = persistedQuiet - requests.filter { it.thread == thread || it.publicId == thread }.flatMap { listOf(it.thread, it.publicId) }.toSet() - thread
        requests = requests.filter { it.thread != thread && it.publicId != thread }
        persist(); version++
        null
    } catch (e: Throwable) { errorText(e) }

    suspend fun report(
        userId: String,
        thread: String?,
        reason: String,
        note: String?,
        includeMessages: Boolean,
        messages: List<ReportMessage>,
        alsoBlock: Boolean,
    ): String? {
        // A 429 from the report endpoint gets its own text; every other failure goes through
        // errorText.
        fun fail(e: Throwable): String =
            if (e is Api.ServerError && e.code == 429)
                nl("You've sent a lot of reports today. Try again tomorrow.", "आज धेरै रिपोर्ट पठाइसक्नुभयो। भोलि फेरि प्रयास गर्नुहोस्।") else errorText(e)
        try {
            val o = JSONObject().put("user_id", userId).put("reason", reason)
            if (!thread.isNullOrEmpty()) o.put("thread", thread)
            // A blank note is omitted. Otherwise it is trimmed and cut to 1000 characters.
            if (note != null && note.trim().isNotEmpty()) o.put("note", note.trim().take(1000))
            o.put("include_messages", includeMessages)
            // Only the first 50 messages are sent, each text capped at 4000 characters. The id
            // list and the message objects cover the same 50.
            if (includeMessages && messages.isNotEmpty()) {
                val ms = messages.take(50)
                o.put("message_ids", JSONArray(ms.map { it.id }))
                o.put("messages", JSONArray(ms.map {
                    JSONObject().put("id", it.id)
                        .put("from_handle", it.fromHandle).put("from_me", it.fromMe)
                        .put("ts", it.ts).put("text", it.text.take(4000))
                }))
            }
            o.put("also_block", alsoBlock)
            Api.rawJson("POST", "/v1/safety/reports", o.toString())
        } catch (e: Throwable) { return fail(e) }
        // No separate block request is sent here. After a successful report the local block flag
        // is set and a forced refresh reloads the lists. A null thread becomes "", which metaFor
        // skips.
        if (alsoBlock) {
            try {
                patchMeta(arrayOf(userId, thread ?: "")) { it.copy(blocked = true) }
                refresh(force = true)
                Connections.refresh()
            } catch (e: Throwable) { return fail(e) }
        }
        return null
    }

    /**
     * Reason codes, each paired with a label in contentReasonLabel.
     */
    val contentReasons = listOf(
        "harassment", "sexual", "hate", "violence",
        "illegal", "spam", "impersonation", "child_safety", "other",
    )

    /**
     * Any code not listed, "other" included, gets the catch-all label.
     */
    fun contentReasonLabel(r: String) = when (r) {
        "harassment" -> nl("Harassment or bullying", "उत्पीडन वा धम्की")
        "sexual" -> nl("Nudity or sexual content", "नग्नता वा यौन सामग्री")
        "hate" -> nl("Hate speech", "घृणास्पद बोली")
        "violence" -> nl("Violence or threats", "हिंसा वा धम्की")
        "illegal" -> nl("Illegal goods or activity", "गैरकानुनी सामान वा गतिविधि")
        "spam" -> nl("Spam", "स्प्याम")
        "impersonation" -> nl("Impersonation", "अरूको नक्कल")
        "child_safety" -> nl("Child safety", "बाल सुरक्षा")
        else -> nl("Something else", "अन्य")
    }

    // ── Local hidden items + blocked authors ──
    fun hideItem(kind: String, id: String) {
        // Items are keyed "kind:id", for example "post:42". An empty id is ignored and duplicates
        // are absorbed by the set.
        if (id.isNotEmpty()) hiddenItems = hiddenItems + "$kind:$id"
    }
    fun isHiddenItem(kind: String, id: String) = hiddenItems.contains("$kind:$id")

    fun isAuthorBlocked(vararg ids: String?): Boolean {
        // Keys are trimmed and stripped of one '@', so '@h1' and 'h1' match the same entry. If no
        // key remains, the answer is false.
        val keys = ids.mapNotNull { it?.trim()?.removePrefix("@")?.takeIf { s -> s.isNotEmpty() } }
        if (keys.isEmpty()) return false
        val local = blockedAuthors
        val server = blocked
        // Local entries must match exactly, while server cards match by user id, public id, or
        // handle ignoring case.
        return keys.any { k ->
            k in local || server.any { it.userId == k || it.publicId == k || it.handle.equals(k, true) }
        }
    }

    // ── Moderation and JSON parse helpers ──

    /**
     * True for bot / system accounts: their handles & ids start
     * with "bot." / "system".
     */
    fun isBotId(id: String?): Boolean {
        // Trimmed and lower-cased first, so 'Bot.x' counts. 'system' is a bare prefix, so
        // 'systemx' counts as well.
        val s = id?.trim()?.lowercase().orEmpty()
        return s.startsWith("bot.") || s.startsWith("system")
    }

    /** Owner controls matrix: only OTHER real humans' content. */
    fun canModerate(authorId: String?, mine: Boolean, handle: String? = null): Boolean {
        // Checks run in order: own content, missing or bot author, the attached user's id, then
        // one's own handle. Any hit returns false.
        if (mine) return false
        if (authorId.isNullOrBlank() || isBotId(authorId) || isBotId(handle)) return false
        if (attachedUser.isNotEmpty() && authorId == attachedUser) return false          // zero self-report
        val h = handle?.trim()?.removePrefix("@")
        // The handle comparison ignores case and one leading '@'. It is skipped while myHandle is
        // null.
        if (!h.isNullOrEmpty() && myHandle != null
            && h.equals(myHandle, true)) return false
        return true
    }

    /** File a report. On success (or a duplicate) the item is hidden locally,
     * and the author is blocked when asked for and not refused by the server. */
    suspend fun reportContent(
        kind: String,
        id: String,
        reason: String,
        note: String?,
        alsoBlock: Boolean,
        authorId: String? = null,
        parentId: String? = null,
        peer: String? = null,
        text: String? = null,
    ): ReportResult {
        return try {
            // also_block is always sent. note, parent_id, peer and text are added only when
            // present, with note capped at 1000 characters and text at 4000.
            val payload = JSONObject()
                .put("kind", kind).put("id", id).put("reason", reason)
                .put("also_block", alsoBlock)
            if (!note.isNullOrBlank()) payload.put("note", note.trim().take(1000))
            if (!parentId.isNullOrEmpty()) payload.put("parent_id", parentId)
            if (!peer.isNullOrEmpty()) payload.put("peer", peer)
            if (!text.isNullOrEmpty()) payload.put("text", text.take(4000))
            val resp = try {
                JSONObject(Api.rawJson("POST", "/v1/moderation/reports", payload.toString()))
            } catch (e: Api.ServerError) {
                // A 409 means the report was already filed; treat it as success.
                if (e.code == 409) JSONObject().put("duplicate", true) else throw e
            }
            // The item is hidden after both new and duplicate reports, before any block handling.
            hideItem(kind, id)
            // When the response omits blocked, optBoolean's default of true applies. The duplicate
            // object never has the key, so a duplicate sent with alsoBlock counts as blocked.
            val blocked = alsoBlock && resp.optBoolean("blocked", true)
            // Without an author id, blocked is still reported in the result, but nothing local
            // changes.
            if (blocked && !authorId.isNullOrEmpty()) {
                blockedAuthors = blockedAuthors + authorId
                refresh(true); Connections.refresh()
            }
            // A non-empty server message wins over the default thank-you text.
            val msg = str(resp, "message").ifEmpty {
                nl("Thanks for letting us know. Our team reviews every report within 24 hours. You won't see this anymore.",
                   "जानकारी दिनुभएकोमा धन्यवाद। हाम्रो टोलीले हरेक रिपोर्ट २४ घण्टाभित्र हेर्छ। तपाईंले यो अब देख्नुहुने छैन।")
            }
            ReportResult(error = null, message = msg, blocked = blocked)
        } catch (e: Throwable) {
            // Errors are matched in order: 429, then a message containing the quoted word self,
            // then not_found, then the generic text. On this path the item is not hidden.
            val code = (e as? Api.ServerError)?.code ?: 0
            val message = e.message ?: ""
            ReportResult(error = when {
                code == 429 -> nl("You've sent a lot of reports. Try again later.",
                                  "धेरै रिपोर्ट पठाइसक्नुभयो। केही बेरपछि प्रयास गर्नुहोस्।")
                message.contains("\"self\"") ->
                    nl("You can't report your own content.",
                       "आफ्नै सामग्री रिपोर्ट गर्न मिल्दैन।")
                message.contains("not_found") ->
                    nl("This is no longer available.",
                       "यो अब उपलब्ध छैन।")
                else -> nl("Couldn't send the report. Check your connection and try again.",
                           "रिपोर्ट पठाउन सकिएन। इन्टरनेट जाँचेर फेरि प्रयास गर्नुहोस्।")
            })
        }
    }

    // ---------- JSON parse helpers ----------
    @Throws(UnsupportedEncodingException::class)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * URLEncoder form-encodes, so a space becomes '+' and '/' becomes '%2F', which keeps each id
     * within one path segment.
     */
    @JvmName("encExt") private fun String.enc() = enc(this)
    /**
     * optString can turn JSON null into the text "null". This helper returns "" for both missing
     * and null keys instead.
     */
    private fun str(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optString(k) else ""
    private fun strOrNull(o: JSONObject, k: String) = str(o, k).takeIf { it.isNotEmpty() }

    /**
     * Returns null unless the object yields at least one outgoing colour and valid values for
     * every required token.
     */
    private fun parseTokens(o: JSONObject?): ThemeTokens? {
        o ?: return null
        // out_bg accepts a hex string or an array of up to two hex colours
        // (gradient); unparseable entries are skipped.
        val outGrads = mutableListOf<Color>()
        val arr = o.optJSONArray("out_bg")
        if (arr != null) {
            // Example: an out_bg array of three colours uses only the first two. An array whose
            // entries all fail yields no colours, and the token set is rejected below.
            for (i in 0 until minOf(2, arr.length())) {
                parseHex(arr.optString(i)).takeIf { it != Color.Unspecified }?.let { outGrads.add(it) }
            }
        } else strOrNull(o, "out_bg")?.let {
            parseHex(it).takeIf { color -> color != Color.Unspecified }?.let { outGrads.add(it) }
        }
        val bg = parseHex(str(o, "bg"))
        val outText = parseHex(str(o, "out_text"))
        val inBg = parseHex(str(o, "in_bg"))
        val inText = parseHex(str(o, "in_text"))
        val accent = parseHex(str(o, "accent"))
        val meta = parseHex(str(o, "meta"))
        // bg, out_text, in_bg, in_text and accent are required. meta is optional and falls back to
        // in_text at 70% alpha.
        if (outGrads.isEmpty()) return null
        if (listOf(bg, outText, inBg, inText, accent).any { it == Color.Unspecified }) return null
        return ThemeTokens(bg, outGrads, outText, inBg, inText, accent,
            if (meta == Color.Unspecified) inText.copy(alpha = 0.7f) else meta)
    }

    private fun parseTheme(o: JSONObject?): ThemeRef? {
        o ?: return null
        val id = str(o, "id")
        if (id.isEmpty()) return null
        val accent = strOrNull(o, "accent")
        val builtin = builtinTheme(id, accent)   // client floor: render even if tokens missing
        // Server tokens win separately for each mode. If a mode has neither valid tokens nor a
        // built-in, the return null inside the constructor arguments makes the whole theme null.
        // The name falls back to the built-in's name, then to the id.
        return ThemeRef(
            id = id,
            name = str(o, "name").ifEmpty { builtin?.name ?: id },
            accent = accent,
            light = parseTokens(o.optJSONObject("light")) ?: builtin?.light ?: return null,
            dark = parseTokens(o.optJSONObject("dark")) ?: builtin?.dark ?: return null,
        )
    }

    /**
     * Parses leniently: missing booleans read false, kind defaults to "dm", and a missing mute
     * object means not muted. The fallbacks supply ids the payload omits.
     */
    private fun parseMeta(
        o: JSONObject,
        threadFallback: String = "",
        publicFallback: String = "",
    ): ThreadMeta {
        val nicks = mutableListOf<Nickname>()
        o.optJSONArray("nicknames")?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                val nick = str(n, "nickname")
                // Blank nicknames are dropped here, and nicknameFor filters them a second time.
                if (nick.isBlank()) continue
                nicks.add(Nickname(str(n, "user_id"), str(n, "handle").removePrefix("@"),
                    nick, str(n, "set_by_handle"), n.optLong("updated_at_ms")))
            }
        }
        // until_ms missing or null gives null, which Mute.activeAt treats as no end, so
        // {muted:true} alone means muted indefinitely.
        val mute = o.optJSONObject("mute")?.let { Mute(
            it.optBoolean("muted"),
            if (it.isNull("until_ms") || !it.has("until_ms")) null else it.optLong("until_ms"),
            it.optBoolean("always")) } ?: Mute(false, null, false)
        // group stays null when the object is absent. Empty photo fields become null.
        val group = o.optJSONObject("group")?.let { GroupInfo(str(it, "name"),
            strOrNull(it, "photo_id"), strOrNull(it, "photo_url")) }
        return ThreadMeta(
            thread = str(o, "thread").ifEmpty { threadFallback },
            threadPublicId = str(o, "thread_public_id").ifEmpty { publicFallback },
            kind = str(o, "kind").ifEmpty { "dm" },
            nicknames = nicks,
            theme = parseTheme(o.optJSONObject("theme")),
            quickReaction = strOrNull(o, "quick_reaction"),
            mute = mute,
            group = group,
            blocked = o.optBoolean("blocked"),
            restricted = o.optBoolean("restricted"),
            request = o.optBoolean("request"),
            peerHidesRead = o.optBoolean("peer_hides_read"),
            peerHidesOnline = o.optBoolean("peer_hides_online"),
            updatedAtMs = o.optLong("updated_at_ms"),
        )
    }

    // ── Models and JSON mapping ──

    // A connection card: ids, handle, display name, initials and optional avatar photo.
    data class PersonCard(val userId: String, val publicId: String, val handle: String,
        val displayName: String, val initials: String, val avatarPhotoId: String?, val createdAtMs: Long)

    /** A group's name and optional photo. */
    data class GroupInfo(val name: String, val photoId: String?, val photoUrl: String?)

    /** A pending comment on a surface. */
    data class PendingComment(
        val surface: String,
        val commentId: String,
        val postId: String,
        val body: String,
        val authorHandle: String,
        val authorName: String,
        val createdAtMs: Long,
    )

    /** A nickname set for a user, with who set it and when. */
    data class Nickname(
        val userId: String,
        val handle: String,
        val nickname: String,
        val setByHandle: String,
        val updatedAtMs: Long,
    )

    /** Per-chat mute. Active while muted && (always || until == null || until > now). */
    data class Mute(val muted: Boolean, val untilMs: Long?, val always: Boolean) {
        /**
         * Example: muted, not always, untilMs 5000 is active at 4000 and inactive at 5000 and
         * after. With muted false it is never active.
         */
        fun activeAt(now: Long): Boolean = muted && (always || untilMs == null || untilMs > now)
    }
    /** Receiver forms of [str] / [strOrNull]: missing keys and JSON null give "" / null. */
    @JvmName("strExt") private fun JSONObject.str(k: String) = str(this, k)
    @JvmName("strOrNullExt") private fun JSONObject.strOrNull(k: String): String? = strOrNull(this, k)

    /**
     * Parses a response holding an `events` array into system events.
     */
    fun parseEvents(raw: String): List<SystemEvent> {
        // Invalid JSON or a missing events array gives an empty list. Entries that are not objects
        // are skipped.
        val arr = runCatching { JSONObject(raw).optJSONArray("events") }.getOrNull() ?: return emptyList()
        val out = ArrayList<SystemEvent>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += parseEvent(o)
        }
        return out
    }

    // Missing id falls back to "kind:ts"; a non-positive ts falls back to the current time.
    private fun parseEvent(o: JSONObject) = SystemEvent(
        id = o.str("id").ifEmpty { "${o.str("kind")}:${o.optLong("ts")}" },
        kind = o.str("kind"), actorHandle = o.str("actor_handle"), actorIsMe = o.optBoolean("actor_is_me"),
        targetHandle = o.strOrNull("target_handle"), value = o.strOrNull("value"),
        text = o.str("text"), ts = o.optLong("ts").takeIf { it > 0 } ?: System.currentTimeMillis(),
    )

    /** Parses an array of person objects into cards; the public id falls back to the user id. */
    private fun parseCards(arr: JSONArray?): List<PersonCard> {
        val out = ArrayList<PersonCard>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Handles lose one leading '@' so they compare cleanly with the stripped keys in
            // isAuthorBlocked. A missing avatar id stays null.
            out += PersonCard(
                userId = o.str("user_id"), publicId = o.str("public_id").ifEmpty { o.str("user_id") },
                handle = o.str("handle").removePrefix("@"), displayName = o.str("display_name"),
                initials = o.str("initials"), avatarPhotoId = o.strOrNull("avatar_photo_id"),
                createdAtMs = o.optLong("created_at_ms"),
            )
        }
        return out
    }

    /**
     * Missing flags read false and a missing policy reads "connections", the same as Privacy's
     * defaults.
     */
    private fun parsePrivacy(o: JSONObject) = Privacy(
        o.optBoolean("hide_online"), o.optBoolean("hide_read_receipts"),
        o.str("dm_policy").ifEmpty { "connections" },
    )

    private fun parseRequests(arr: JSONArray?): List<RequestRow> {
        val out = ArrayList<RequestRow>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // thread falls back to public_id, so each row has a thread key whenever either field
            // was sent.
            out += RequestRow(o.str("thread").ifEmpty { o.str("public_id") }, o.str("public_id"),
                o.str("handle").removePrefix("@"), o.str("display_name"), o.str("initials"),
                o.strOrNull("avatar_photo_id"), o.str("reason"), o.optLong("last_ts"))
        }
        // Newest activity first, ordered by last_ts.
        return out.sortedByDescending { it.lastTs }
    }

    // ── Data holders ──

    // ---- data holders -------------------------------------------------------

    data class Rels(
        val myHandle: String,
        val blocked: List<Handle>,
        val muted: List<Handle>,
        val requests: List<RequestRow>,
        val pending: List<Handle>
    ) {
        data class Handle(val publicId: String, val displayName: String, val avatarPhotoId: String?)
    }

    /**
     * savePrivacy sends all three fields as hide_online, hide_read_receipts and dm_policy.
     */
    data class Privacy(
        val hideOnline: Boolean = false,
        val hideReadReceipts: Boolean = false,
        val dmPolicy: String = "connections"
    )

    /**
     * A message attached to a report; report caps its text at 4000 characters when sending.
     */
    data class ReportMessage(
        val id: String,
        val fromHandle: String,
        val fromMe: Boolean,
        val ts: Long,
        val text: String
    )

    /**
     * error is null on success. message then holds the server text or a default, and blocked tells
     * whether the author was treated as blocked.
     */
    data class ReportResult(
        val error: String?,
        val message: String = "",
        val blocked: Boolean = false
    )

    /**
     * thread may hold the public id when the server sent no thread. isQuiet, acceptRequest and
     * deleteRequest match on either field.
     */
    data class RequestRow(
        val thread: String,
        val publicId: String,
        val handle: String,
        val displayName: String,
        val initials: String,
        val avatarPhotoId: String?,
        val reason: String,
        val lastTs: Long
    )

    /**
     * id is the key that addEvents and eventsFor use to drop duplicates. ts is in ms and is used
     * for ordering.
     */
    data class SystemEvent(
        val id: String,
        val kind: String,
        val actorHandle: String,
        val actorIsMe: Boolean,
        val targetHandle: String?,
        val value: String?,
        val text: String,
        val ts: Long
    )

    // ── Themes and thread meta ──

    data class ThemeRef(
        val id: String,
        val name: String,
        val accent: String?,
        val light: ThemeTokens,
        val dark: ThemeTokens,
    )

    /**
     * Every token set built in this object has one or two outgoing colours. customTheme and
     * parseTokens also replace outText and accent.
     */
    data class ThemeTokens(
        val bg: Color,
        val outBg: List<Color>,
        val outText: Color,
        val inBg: Color,
        val inText: Color,
        val accent: Color,
        val meta: Color,
    )

    /**
     * Stored in metas under each of its ids. blocked, restricted, request and mute drive
     * isBlocked, isQuiet and isMuted, and defaultsLike resets them when the server stops reporting
     * the thread.
     */
    data class ThreadMeta(
        val thread: String,
        val threadPublicId: String,
        val kind: String,
        val nicknames: List<Nickname>,
        val theme: ThemeRef?,
        val quickReaction: String?,
        val mute: Mute,
        val group: GroupInfo?,
        val blocked: Boolean,
        val restricted: Boolean,
        val request: Boolean,
        val peerHidesRead: Boolean,
        val peerHidesOnline: Boolean,
        val updatedAtMs: Long,
        /** Recent system events, blocker / restrictor and pending review of a new restriction. */
        val events: List<SystemEvent> = emptyList(),
        val blockedBy: String? = null,
        val restrictedBy: String? = null,
        val restrictedPendingReview: Boolean = false,
    ) {
        // Any kind other than "group", including the parser's default "dm", reads as not a group.
        val isGroup: Boolean get() = kind == "group"

        // Matches by user id, or by handle ignoring case and a leading "@"; blank nicknames count as none.
        fun nicknameFor(userId: String?, handle: String? = null): String? {
            // The first match in list order wins. A null or empty user id and handle match
            // nothing.
            val n = nicknames.firstOrNull {
                (userId != null && userId.isNotEmpty() && it.userId == userId) ||
                    (handle != null && handle.isNotEmpty() &&
                        it.handle.equals(handle.removePrefix("@"), ignoreCase = true))
            }
            return n?.nickname?.takeIf { !it.isNullOrBlank() }
        }
    }
}
