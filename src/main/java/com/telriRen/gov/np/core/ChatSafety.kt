package com.telriRen.gov.np.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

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
        // Whitespace and a single leading "#" are dropped, so " #2563EB" and "2563EB" parse the
        // same.
        val h = hex.trim().removePrefix("#")
        return try {
            when (h.length) {
                // Six hex digits carry no alpha, so it is forced to full opacity: "2563EB" becomes
                // 0xFF2563EB.
                6 -> Color(h.toLong(16) or 0xFF000000)
                // Eight digits are taken as ARGB with the alpha in front, so "80FFFFFF" is
                // half-transparent white.
                8 -> Color(h.toLong(16))
                else -> Color.Unspecified
            }
        } catch (_: Throwable) {
            Color.Unspecified
        }
    }

    private fun toTokens(
        bg: String, out: List<String>, outText: String,
        inBg: String, inText: String, accent: String, meta: String,
    ): ThemeTokens = ThemeTokens(
        background = parseHex(bg),
        list = out.map { parseHex(it) },
        outText = parseHex(outText),
        inBackground = parseHex(inBg),
        inText = parseHex(inText),
        accent = parseHex(accent),
        meta = parseHex(meta),
    )

    /**
     * Light outgoing text is always white. Dark defaults to white, and only mono overrides it
     * because its dark bubble is light grey.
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
        val c = f.toDouble()
        // WCAG sRGB linearisation: 0.5 maps to ((0.5 + 0.055) / 1.055)^2.4, about 0.214.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** Relative luminance (WCAG). */
    private fun luminance(col: Color): Double =
        luminanceChannel(col.red) * 0.2126 +
        luminanceChannel(col.green) * 0.7152 +
        luminanceChannel(col.blue) * 0.0722

    /** WCAG contrast ratio between two colours. */
    private fun contrast(a: Color, b: Color): Double {
        val la = luminance(a); val lb = luminance(b)
        val hi = maxOf(la, lb); val lo = minOf(la, lb)
        // The +0.05 keeps black (luminance 0) from dividing by zero and bounds the ratio to 1..21;
        // white on black gives 1.05 / 0.05 = 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** White or black — whichever reads better on [bg]. */
    fun onColor(bg: Color): Color =
        if (contrast(Color.White, bg) >= contrast(Color.Black, bg)) {
            // A tie in contrast goes to white.
            Color.White
        } else {
            Color.Black
        }

    fun customTheme(accentHex: String): ThemeRef {
        // Custom themes start from the first palette entry, so reordering the palette changes
        // every custom theme's base colours.
        val base = palette.first()
        val accent = parseHex(accentHex)
        // Outgoing text colour follows the accent's contrast, so any swatch keeps readable bubble
        // text.
        val onAccent = onColor(accent)
        return ThemeRef(
            "custom", "Custom", accentHex,
            light = base.light.copy(list = listOf(accent), outText = onAccent, accent = accent),
            dark = base.dark.copy(list = listOf(accent), outText = onAccent, accent = accent),
        )
    }

    /** Resolve a theme id (+ optional custom accent) to a [ThemeRef], or
     *  null when unknown. */
    fun builtinTheme(id: String, accent: String? = null): ThemeRef? {
        // "custom" without an accent falls through to the palette lookup. The palette has no
        // "custom" entry, so the result is null.
        if (id == "custom" && accent != null) return customTheme(accent)
        return palette.firstOrNull { it.id == id }
    }

    // ── Internal storage ─────────────────────────────────────────────

    /** Neutral prefs backing the theme cache + active theme. */
    private const val PREFS = "diginpl.chat_safety"

    @Volatile
    private var appCtx: Context? = null
    private var clockJob: Job? = null
    private var detach: (() -> Unit)? = null
    private var lastRefreshMs: Long = 0L
    private var refreshJob: Job? = null

    /**
     * Main dispatcher keeps writes to Compose state on the main thread. SupervisorJob stops one
     * failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * mutableStateOf only notifies on reassignment, so updates must replace the whole collection
     * rather than mutate it.
     */
    var metas: Map<String, ThreadMeta> by mutableStateOf(emptyMap())
        private set
    var events: Map<String, List<SystemEvent>> by mutableStateOf(emptyMap())
        private set
    var blocked: List<PersonCard> by mutableStateOf(emptyList())
        private set
    var restricted: List<PersonCard> by mutableStateOf(emptyList())
        private set
    var privacy: Privacy by mutableStateOf(Privacy())
        private set
    var requests: List<RequestRow> by mutableStateOf(emptyList())
        private set
    var themes: List<ThemeRef> by mutableStateOf(emptyList())
        private set
    var myHandle: String? by mutableStateOf(null)
        internal set
    var version: Int by mutableIntStateOf(0)
        private set

    /** Wall-clock tick (ms), updated from outside this object so that
     *  observers of time-dependent state recompose. */
    var clock: Long by mutableStateOf(System.currentTimeMillis())
        internal set

    /** Persisted mute expiries (ms, 0 = muted forever) and quiet keys,
     *  used by [isMuted] / [isQuiet] when no [ThreadMeta] is loaded. */
    @Volatile
    private var persistedMutes: Map<String, Long> = emptyMap()
    @Volatile
    private var persistedQuiet: Set<String> = emptySet()

    /** Which server user this store is attached to. */
    private var attachedUser: String = ""

    private val contentReasons: List<String> = listOf(
        "spam", "harassment", "hate", "sexual", "child_safety",
        "violence", "illegal", "impersonation", "other",
    )

    private var hiddenItems: Set<String> by mutableStateOf(emptySet())
    private var blockedAuthors: Set<String> by mutableStateOf(emptySet())

    // ── Lookups ──────────────────────────────────────────────────────

    /** First [ThreadMeta] found under any of the non-empty [keys]. */
    fun metaFor(vararg keys: String?): ThreadMeta? {
        // Reads the state once so every key is checked against the same map. Keys are tried in
        // argument order and the first hit wins.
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
        // Same single read of the state as in metaFor.
        val events = events
        val merged = LinkedHashMap<String, SystemEvent>()
        for (key in keys) {
            if (!key.isNullOrEmpty()) {
                events[key]?.forEach { merged[it.id] = it }
            }
        }
        val meta = metaFor(*keys)
        if (meta != null) {
            // Events filed under the meta's own thread ids are merged too. A caller holding only
            // one key still sees events stored under the other, and duplicates collapse by id.
            for (key in listOf(meta.thread, meta.threadPublicId)) {
                events[key]?.forEach { merged[it.id] = it }
            }
        }
        // Oldest first by `at`. Order of insertion into the map does not matter here.
        return merged.values.sortedBy { it.at }
    }

    fun isMuted(vararg keys: String?): Boolean {
        // This reads the system clock directly, not [clock].
        val now = System.currentTimeMillis()
        val meta = metaFor(*keys)
        // A loaded meta is authoritative: its mute state wins even if a persisted entry disagrees.
        // Persisted mutes only apply when no meta matches.
        if (meta != null) return meta.mute.activeAt(now)
        for (key in keys) {
            if (!key.isNullOrEmpty()) {
                val until = persistedMutes[key]
                // 0 means muted forever. Otherwise the expiry must be strictly in the future, so
                // until == now already counts as unmuted.
                if (until != null && (until == 0L || until > now)) return true
            }
        }
        return false
    }

    fun isQuiet(vararg keys: String?): Boolean {
        val meta = metaFor(*keys)
        // Unlike isMuted, a meta that is neither restricted nor a request does not end the check.
        // The pending requests and persisted quiet keys are still consulted.
        if (meta != null && (meta.restricted || meta.request)) return true
        val requests = requests
        for (key in keys) {
            // A request matches on either its thread or its publicId.
            if (!key.isNullOrEmpty() && requests.any { it.thread == key || it.publicId == key }) {
                return true
            }
        }
        for (key in keys) {
            if (!key.isNullOrEmpty() && key in persistedQuiet) return true
        }
        return false
    }
}
