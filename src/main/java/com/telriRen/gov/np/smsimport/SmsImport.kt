/*
 * Keeps the SMS-import state in one process-wide object, stored as a JSON string in private shared
 * preferences, loaded lazily once and rewritten on every update. Each incoming or scanned message
 * goes through ingest, which parses it against the sender table and custom senders and drops
 * hashes already handled or in the inbox. A learned merchant rule may then change the item's kind
 * and category, and the item is either uploaded at once (auto-add) or added to the inbox and
 * optionally notified. Upload sends items in chunks of 100 and dismisses the ones that succeed,
 * moving their hashes into the capped handled list so later ingests skip them. Rules can be pushed
 * to the server or pulled from it and merged into the local list.
 */
package com.telriRen.gov.np.smsimport

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.R
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.SessionSecret
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/** Singleton SMS-import state: lazy load, synchronized updates, the sender table,
 *  inbox scan, and upload of inbox items as records. */
object SmsImport {
    private const val PREFS = "sms_import"
    private const val KEY = "state"
    /**
     * dismiss keeps only the newest 5000 handled hashes, so a hash that falls off the front can
     * pass ingest's dedupe check again.
     */
    private const val HANDLED_CAP = 5000
    val available: Boolean get() = true

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    @Volatile private var loaded = false
    /**
     * Backed by Compose state, so UI reading state recomposes whenever update or disableAndWipe
     * assigns a new value.
     */
    private var current by mutableStateOf(SmsImportState())
    val state: SmsImportState get() = current
    @Volatile private var table: SmsSenderTable? = null

    fun load(ctx: Context): SmsImportState {
        // Double-checked locking on the object's monitor. If the stored JSON fails to decode, the
        // default state is used and stays in memory until the next update overwrites the stored
        // string.
        if (!loaded) synchronized(this) {
            if (!loaded) {
                val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                current = p.getString(KEY, null)
                    ?.let { runCatching { json.decodeFromString(SmsImportState.serializer(), it) }.getOrNull() }
                    ?: SmsImportState()
                loaded = true
            }
        }
        return state
    }

    @Synchronized
    fun update(ctx: Context, f: (SmsImportState) -> SmsImportState) {
        load(ctx)
        current = f(current)
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, json.encodeToString(SmsImportState.serializer(), current)).apply()
    }

    /** Sender table from the bundled raw resource, parsed once. */
    fun table(ctx: Context): SmsSenderTable {
        // Two threads may both parse on first use; the last assignment wins and later calls return
        // the cached table.
        table?.let { return it }
        val text = ctx.resources.openRawResource(R.raw.sms_senders).bufferedReader().use { it.readText() }
        return SmsSenderTable.parse(text).also { table = it }
    }

    /** Toggle the receiver component; failures are ignored. */
    private fun setReceiverEnabled(ctx: Context, on: Boolean) {
        val pm = ctx.packageManager
        val state = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        runCatching {
            pm.setComponentEnabledSetting(
                ComponentName(ctx, SmsReceiver::class.java), state, PackageManager.DONT_KILL_APP,
            )
        }
    }

    /** Enable parsing and the receiver; schedules the daily summary if it is on. */
    fun enable(ctx: Context, scanDays: Int) {
        update(ctx) { it.copy(enabled = true, scanDays = scanDays) }
        setReceiverEnabled(ctx, true)
        SmsNotify.ensureChannels(ctx)
        // Reads state after the update above, so the flag reflects the stored value.
        if (state.dailySummary) SmsDailySummaryWorker.schedule(ctx)
    }

    /** Full wipe: drop inbox/handled/rules/custom senders. */
    fun disableAndWipe(ctx: Context) {
        setReceiverEnabled(ctx, false)
        SmsDailySummaryWorker.cancel(ctx)
        // Uses the inbox before the state is reset, so notifications for pending items are
        // cancelled. loaded stays true, so the reset in-memory state is used without re-reading
        // the cleared preferences.
        SmsNotify.cancelAll(ctx, state.inbox)
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        synchronized(this) { current = SmsImportState() }
    }

    /** Parse one SMS; dedupe by hash; transfers may surface in the inbox but are
     *  never auto-added. Returns the item if it is new inbox material (for the
     *  live-notify path). */
    suspend fun ingest(ctx: Context, sender: String, body: String, receivedMs: Long, notify: Boolean): InboxItem? {
        val st = load(ctx)
        if (!st.enabled) return null
        val res = SmsParser.parse(sender, body, receivedMs, table(ctx), st.customSenders)
        val tx = (res as? SmsParseResult.Parsed)?.tx ?: return null
        // Dedupe first against hashes already dismissed or uploaded, then against items still
        // waiting in the inbox.
        if (tx.hash in st.handled) return null
        if (st.inbox.any { it.hash == tx.hash }) return null
        val item = InboxItem(tx.hash, receivedMs, tx.amountPaisa, tx.direction, tx.date,
            tx.merchant, tx.bank, tx.last4, tx.reference, tx.balancePaisa, tx.kind, tx.category)
        // Learned rule: known merchant → its kind and category; with auto_add the
        // item is recorded on upload.
        val rule = ruleFor(st, item.merchant)
        // Transfers keep their parsed kind and category even when a rule matches the merchant.
        val resolved = if (rule != null && item.kind != "transfer")
            item.copy(kind = rule.kind, category = SmsCategories.fit(rule.category, rule.kind)) else item
        // Keep debit totals for the latest 7 dates.
        if (tx.direction == "debit" && tx.kind != "transfer") {
            // Adds the amount to any total already stored for that date, e.g. 1500 + 2500 = 4000,
            // then keeps the 7 greatest keys. A date older than seven stored ones is added and
            // immediately dropped.
            update(ctx) { s -> s.copy(dailyDebits = (s.dailyDebits +
                (tx.date to ((s.dailyDebits[tx.date] ?: 0L) + tx.amountPaisa)))
                    .entries.sortedByDescending { it.key }.take(7).associate { it.key to it.value }) }
        }
        if (rule?.autoAdd == true && resolved.kind != "transfer") {
            // An exception or a false result falls through to the inbox path. On success, upload
            // has already dismissed the hash into handled.
            val ok = runCatching { upload(ctx, listOf(resolved to resolved.kind)) }.getOrNull()?.firstOrNull() == true
            if (ok) return null // silently recorded
        }
        // Checks again inside the lock, because another ingest may have added the same hash after
        // st was loaded.
        update(ctx) { s -> if (s.inbox.any { it.hash == resolved.hash }) s
            else s.copy(inbox = (s.inbox + resolved).sortedByDescending { it.receivedMs }) }
        if (notify) SmsNotify.transaction(ctx, resolved)
        return resolved
    }

    fun ruleFor(st: SmsImportState, merchant: String?): SmsRuleLocal? {
        // Matching trims and lowercases both sides; the first matching rule wins and a null
        // merchant never matches.
        val m = merchant?.trim()?.lowercase() ?: return null
        return st.rules.firstOrNull { it.merchant.trim().lowercase() == m }
    }

    /** Inbox scan over the last [days]. Needs READ_SMS. Returns (matched, added). */
    suspend fun scan(ctx: Context, days: Int): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // The 24L forces Long arithmetic: 30 days is 2,592,000,000 ms, which would overflow Int.
        val since = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        var matched = 0
        var added = 0
        val t = table(ctx)
        val customs = load(ctx).customSenders
        ctx.contentResolver.query(
            Uri.parse("content://sms/inbox"),
            arrayOf("address", "body", "date", "date_sent"),
            "date >= ?",
            arrayOf(since.toString()),
            "date ASC",
        )?.use { cur ->
            val iAddr = cur.getColumnIndex("address")
            val iBody = cur.getColumnIndex("body")
            val iDate = cur.getColumnIndex("date")
            val iSent = cur.getColumnIndex("date_sent")
            while (cur.moveToNext()) {
                val addr = cur.getString(iAddr) ?: continue
                // matched counts every message from a known sender, even when its body is null or
                // ingest rejects it.
                if (SmsParser.matchSender(addr, t, customs) == null) continue
                matched++
                val body = cur.getString(iBody) ?: continue
                // Prefers date_sent when that column exists and is positive, otherwise falls back
                // to the stored date.
                val received = if (iSent >= 0) cur.getLong(iSent) else 0L
                val ts = if (received > 0) received else cur.getLong(iDate)
                // notify = false keeps a bulk scan from posting a notification per message; added
                // counts only new inbox items, so auto-added uploads are not counted.
                if (ingest(ctx, addr, body, ts, notify = false) != null) added++
            }
        }
        update(ctx) { it.copy(lastScanMs = System.currentTimeMillis(), scanDays = days) }
        matched to added
    }

    // ── inbox ──────────────────────────────────────────────────────────────
    fun dismiss(ctx: Context, hashes: Collection<String>) {
        update(ctx) { s ->
            s.copy(inbox = s.inbox.filterNot { it.hash in hashes },
                handled = (s.handled + hashes).takeLast(HANDLED_CAP))
        }
        hashes.forEach { SmsNotify.cancel(ctx, it) }
    }

    fun replaceItem(ctx: Context, item: InboxItem) = update(ctx) { s ->
        s.copy(inbox = s.inbox.map { if (it.hash == item.hash) item else it })
    }

    fun addRule(ctx: Context, rule: SmsRuleLocal) = update(ctx) { s ->
        s.copy(rules = s.rules.filterNot { it.merchant.equals(rule.merchant, true) } + rule)
    }

    // ── upload ─────────────────────────────────────────────────────────────
    /** Send the given items as records in chunks of 100. Returns per-item success;
     *  successes are dismissed from the inbox. source "sms", external_ref = hash. */
    suspend fun upload(ctx: Context, items: List<Pair<InboxItem, String>>): List<Boolean> =
        withContext(Dispatchers.IO) {
            // Restore the session token before the request if it is missing.
            if (Api.sessionToken == null) {
                // Restores the stored session token before the bulk requests when none is set.
                Api.sessionToken = SessionSecret.read(ctx)
            }
            val results = MutableList(items.size) { false }
            // Each server result gives an index within its chunk, so the global position is ci *
            // 100 + idx; e.g. the second chunk (ci = 1) with index 5 maps to item 105.
            items.chunked(100).forEachIndexed { ci, chunk ->
                val arr = JSONArray().apply { chunk.forEach { (it, kind) -> put(toUpload(it, kind)) } }
                val resp = SmsImportApi.bulk(arr)
                val ra = resp.optJSONArray("results") ?: JSONArray()
                for (j in 0 until ra.length()) {
                    val r = ra.getJSONObject(j)
                    val idx = r.optInt("index", -1)
                    val st = r.optString("status")
                    // Both "created" and "duplicate" count as success. Out-of-range indices and
                    // items with no result stay false.
                    if (idx in chunk.indices && (st == "created" || st == "duplicate"))
                        results[ci * 100 + idx] = true
                }
            }
            val ok = items.filterIndexed { i, _ -> results[i] }.map { it.first }
            // Successful items leave the inbox and join handled, which also cancels their
            // notifications.
            if (ok.isNotEmpty()) dismiss(ctx, ok.map { it.hash })
            results
        }

    fun toUpload(item: InboxItem, kind: String): JSONObject {
        val o = JSONObject()
            .put("kind", kind)
            .put("amount_paisa", item.amountPaisa)
            .put("category", SmsCategories.fit(item.category, kind))
            .put("note", (item.merchant ?: item.bank).take(40))
            .put("occurred_on", item.date)
            .put("source", "sms")
            .put("external_ref", item.hash)
            .put("bank", item.bank)
        // account_last4 is sent only when the value is at most 4 characters long.
        item.last4?.let { if (it.length <= 4) o.put("account_last4", it) }
        return o
    }

    // ── rules sync (opt-in) ────────────────────────────────────────────────
    suspend fun syncRulesUp(ctx: Context) {
        val st = load(ctx)
        // Upload happens only when rule sync is switched on. The full local list is sent in one
        // request.
        if (!st.syncRules) return
        val arr = JSONArray()
        st.rules.forEach {
            arr.put(JSONObject().put("merchant", it.merchant).put("kind", it.kind)
                .put("category", it.category).put("auto_add", it.autoAdd))
        }
        SmsImportApi.putRules(arr)
    }

    suspend fun pullRules(ctx: Context) {
        // A response without a rules array leaves local rules unchanged; remote entries with blank
        // merchants are discarded below.
        val arr = SmsImportApi.getRules().optJSONArray("rules") ?: return
        val remote = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            SmsRuleLocal(o.optString("merchant"), o.optString("kind", "expense"),
                o.optString("category", "other"), o.optBoolean("auto_add"))
        }.filter { it.merchant.isNotBlank() }
        update(ctx) { s ->
            val merged = (s.rules + remote).associateBy { it.merchant.lowercase() }.values.toList()
            s.copy(rules = merged)
        }
    }
}
