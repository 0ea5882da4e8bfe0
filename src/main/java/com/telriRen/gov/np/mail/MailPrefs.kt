/*
 * Keeps the mailbox settings as Compose-observable state, loaded once from a private
 * SharedPreferences file by init, and persists each change through the update, trust and untrust
 * functions. Every write sets the in-memory value first and then saves it asynchronously with
 * apply. Before init runs, sp is null, so changes stay in memory only, and recents and drafts read
 * as empty or null. Recent recipients and local drafts are read and written straight from storage
 * as JSON strings, and drafts are keyed "draft.<key>".
 */
package com.telriRen.gov.np.mail

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mailbox-scoped preferences and offline caches (Android SharedPreferences). Holds the user's
 * picks (image policy, previews, swipe actions, trusted senders, recent recipients, mail debug
 * flags) plus per-mailbox local drafts.
 */
object MailPrefs {

    private const val FILE = "diginpl.mail"
    /**
     * Stays null until init; every storage call goes through sp?. so it is a no-op before then.
     */
    private var sp: SharedPreferences? = null

    /**
     * Compose state lets readers recompose on change, and the private setter routes writes through
     * the update functions so they are also saved.
     */
    var imageMode: ImageMode by mutableStateOf(ImageMode.Ask); private set
    var previews: Boolean by mutableStateOf(false); private set
    var swipeStart: SwipeAction by mutableStateOf(SwipeAction.ToggleRead); private set
    var swipeEnd: SwipeAction by mutableStateOf(SwipeAction.Archive); private set
    var trusted: Set<String> by mutableStateOf(emptySet()); private set
    var forceMock: Boolean by mutableStateOf(false); private set

    /** Non-Compose mirror of [forceMock]. */
    @Volatile var forceMockCached: Boolean = false; private set

    fun init(ctx: Context) {
        // Makes init idempotent, so later calls never overwrite values changed since the first
        // load.
        if (sp != null) return
        val p = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        sp = p
        // A stored name that is no longer an enum constant makes valueOf throw, and runCatching
        // turns that into the default.
        imageMode = runCatching { ImageMode.valueOf(p.getString("image_mode", ImageMode.Ask.name)!!) }.getOrDefault(ImageMode.Ask)
        previews = p.getBoolean("previews", false)
        swipeStart = runCatching { SwipeAction.valueOf(p.getString("swipe_start", SwipeAction.ToggleRead.name)!!) }.getOrDefault(SwipeAction.ToggleRead)
        swipeEnd = runCatching { SwipeAction.valueOf(p.getString("swipe_end", SwipeAction.Archive.name)!!) }.getOrDefault(SwipeAction.Archive)
        // Copies the set returned by getStringSet rather than keeping a live reference to it.
        trusted = p.getStringSet("trusted", emptySet())?.toSet() ?: emptySet()
        forceMock = p.getBoolean("force_mock", false)
        forceMockCached = forceMock
    }

    /**
     * Calls init first so it also works where nothing has initialised the prefs yet.
     */
    fun previewsEnabled(ctx: Context): Boolean { init(ctx); return previews }

    fun updateImageMode(m: ImageMode) { imageMode = m; sp?.edit()?.putString("image_mode", m.name)?.apply() }
    fun updatePreviews(on: Boolean) { previews = on; sp?.edit()?.putBoolean("previews", on)?.apply() }
    fun updateSwipeStart(a: SwipeAction) { swipeStart = a; sp?.edit()?.putString("swipe_start", a.name)?.apply() }
    fun updateSwipeEnd(a: SwipeAction) { swipeEnd = a; sp?.edit()?.putString("swipe_end", a.name)?.apply() }
    fun updateForceMock(on: Boolean) { forceMock = on; forceMockCached = on; sp?.edit()?.putBoolean("force_mock", on)?.apply() }

    // Trusted senders

    fun isTrusted(email: String): Boolean = trusted.contains(email.lowercase())

    fun trust(email: String) {
        val e = email.lowercase()
        // Stores the address lowercased so isTrusted matches regardless of case; assigning a new
        // set notifies Compose and hands a fresh instance to putStringSet.
        trusted = trusted + e
        sp?.edit()?.putStringSet("trusted", trusted)?.apply()
    }

    fun untrust(email: String) {
        val e = email.lowercase()
        trusted = trusted - e
        sp?.edit()?.putStringSet("trusted", trusted)?.apply()
    }

    // Recent recipients

    fun recents(): List<MailAddr> {
        // A missing key returns empty; malformed JSON is passed on to MailParse.addrs as null.
        val raw = sp?.getString("recents", null) ?: return emptyList()
        return MailParse.addrs(runCatching { JSONArray(raw) }.getOrNull())
    }

    /** Remember addressees for future autocomplete (most recent first, de-duplicated, at most 40). */
    fun rememberRecipients(list: List<MailAddr>) {
        if (list.isEmpty()) return
        val seen = HashSet<String>()
        // New addresses come first, so a duplicate keeps its new position; comparison is by
        // lowercased email, e.g. list [B] with recents [A, b] gives [B, A].
        val merged = (list + recents()).filter { seen.add(it.email.lowercase()) }.take(40)
        sp?.edit()?.putString("recents", JSONArray(merged.map { it.toJson() }).toString())?.apply()
    }

    // Offline drafts

    fun saveLocalDraft(key: String, draftId: String?, d: MailDraft) {
        // The draft_id key is written as JSON null rather than left out when there is no server
        // id.
        val obj = JSONObject()
            .put("draft", d.toLocalJson())
            .put("draft_id", draftId ?: JSONObject.NULL)
            .put("saved_ms", System.currentTimeMillis())
        sp?.edit()?.putString("draft.$key", obj.toString())?.apply()
    }

    fun loadLocalDraft(key: String): Pair<String?, MailDraft>? {
        val raw = sp?.getString("draft.$key", null) ?: return null
        // Corrupt JSON or a missing "draft" object is treated the same as no saved draft.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val d = obj.optJSONObject("draft") ?: return null
        return MailParse.str(obj, "draft_id") to MailDraft.fromLocalJson(d)
    }

    fun clearLocalDraft(key: String) {
        sp?.edit()?.remove("draft.$key")?.apply()
    }

    fun clearAll() {
        // Wipes the whole file, including recents and drafts, then resets the state to the same
        // defaults init uses.
        sp?.edit()?.clear()?.apply()
        imageMode = ImageMode.Ask; previews = false
        swipeStart = SwipeAction.ToggleRead; swipeEnd = SwipeAction.Archive
        trusted = emptySet(); forceMock = false; forceMockCached = false
    }
}
