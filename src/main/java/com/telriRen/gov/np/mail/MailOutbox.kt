/*
 * Keeps a persistent outbox for outgoing mail and sends its items from a background coroutine. The
 * items live in Compose state, and a JSON file mirrors them. Call start first: it sets the file,
 * loads saved items, listens for the network coming back and launches the runner. Until then load
 * and persist do nothing. Every change goes through mutate under one lock, so the in-memory list
 * and the file are replaced together. The runner sends due items one at a time through MailApi. It
 * publishes each result as an Outcome with a rising seq, and callers wait for it with nextOutcome.
 */
package com.telriRen.gov.np.mail

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.mutableStateOf
import com.telriRen.gov.np.core.Api
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import org.json.JSONArray
import org.json.JSONObject

object MailOutbox {
    const val QUEUED = "queued"
    const val FAILED = "failed"
    const val ROLE = "outbox"

    /**
     * SupervisorJob stops one failed launched coroutine from cancelling the others, such as the
     * runner loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated: kicks sent while the runner is busy collapse into one pending wake-up, and
     * trySend never suspends.
     */
    private val kick = Channel<Unit>(Channel.CONFLATED)
    /**
     * One counter is shared by all clientIds, so outcome seqs strictly increase from 1.
     */
    private val seq = AtomicLong(0)
    private val lock = Any()

    private var file: File? = null
    /**
     * Guards start so a second call registers no second callback and launches no second loop.
     */
    private var started = false

    private val itemsState = mutableStateOf<List<OutboxItem>>(emptyList())
    private val inFlightState = mutableStateOf<String?>(null)
    // clientId -> most recent outcome
    private val outcomes = MutableStateFlow<Map<String, Outcome>>(emptyMap())

    val items: List<OutboxItem> get() = itemsState.value
    val inFlight: String? get() = inFlightState.value
    val failedCount: Int get() = items.count { it.failed }

    fun start(ctx: Context) {
        synchronized(lock) {
            if (started) return
            started = true
            file = File(ctx.applicationContext.filesDir, "mail_outbox.json")
            // Loading while holding the lock keeps any mutate from running before the saved list
            // is in place.
            itemsState.value = load()
        }
        // Coming back online makes queued items due again.
        runCatching {
            // If registration fails, the failure is swallowed, and only kicks and timed waits
            // drive the runner.
            ctx.applicationContext.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = onOnline()
                })
        }
        scope.launch { loop() }
    }

    fun kick() { kick.trySend(Unit) }

    /** Network online: waiters are due again. */
    private fun onOnline() {
        // Setting nextAttemptMs to 0 makes every queued item due at once. Failed items stay as
        // they are.
        mutate { l -> l.map { if (it.state == QUEUED) it.copy(nextAttemptMs = 0) else it } }
        kick()
    }

    // ── mutation (short synchronized writes keep load-modify-save atomic) ──────

    private inline fun mutate(crossinline f: (List<OutboxItem>) -> List<OutboxItem>) {
        // JVM monitors are reentrant, so remove and attempt can call mutate while they already
        // hold the lock.
        synchronized(lock) {
            val next = f(itemsState.value)
            itemsState.value = next
            persist(next)
        }
    }

    /** Adds the item (replacing any with the same clientId) and persists it on Dispatchers.IO,
     *  then kicks the runner. */
    suspend fun enqueue(item: OutboxItem) {
        // Enqueuing the same clientId again replaces the earlier copy. Send order still follows
        // createdMs.
        withContext(Dispatchers.IO) { mutate { l -> l.filterNot { it.clientId == item.clientId } + item } }
        kick()
    }

    /** Manual re-queue of a failed item, due now. */
    fun retry(clientId: String) {
        scope.launch {
            // Matches any item with this clientId, failed or not, and clears its error.
            mutate { l -> l.map { if (it.clientId == clientId) it.copy(state = QUEUED, error = null, nextAttemptMs = 0) else it } }
            kick()
        }
    }

    /** Returns the removed item (undo), or null if absent / currently in flight. */
    fun remove(clientId: String): OutboxItem? {
        // An item being sent cannot be removed. The check runs under the lock.
        var removed: OutboxItem? = null
        synchronized(lock) {
            // attempt sets inFlight under this same lock, so the item cannot start sending between
            // this check and the removal.
            if (inFlight == clientId) return null
            // mutate is inline, so the lambda can assign the captured removed.
            mutate { l -> removed = l.firstOrNull { it.clientId == clientId }; l.filterNot { it.clientId == clientId } }
        }
        return removed
    }

    fun find(clientId: String): OutboxItem? = items.firstOrNull { it.clientId == clientId }

    /** Current outcome seq for a clientId, or 0 if there is none. */
    fun currentSeq(clientId: String): Long = outcomes.value[clientId]?.seq ?: 0

    /** First outcome with seq > afterSeq. Transient outcomes (Retrying) are delivered too. */
    suspend fun nextOutcome(clientId: String, afterSeq: Long): Outcome =
        outcomes.mapNotNull { it[clientId]?.takeIf { o -> o.seq > afterSeq } }.first()

    /** Drops all queued state and outcomes and deletes the file. */
    fun clear(ctx: Context?) {
        synchronized(lock) {
            itemsState.value = emptyList()
            outcomes.value = emptyMap()
            // file is null if start never ran, so the same path is rebuilt from ctx.
            val f = file ?: ctx?.let { File(it.applicationContext.filesDir, "mail_outbox.json") }
            runCatching { f?.delete() }
        }
    }

    // ── persistence (org.json, atomic temp+rename) ─────────────────────────────

    private fun load(): List<OutboxItem> {
        // A corrupt or unreadable file yields an empty queue. Entries that are not objects, or
        // that fromJson maps to null, are dropped.
        val f = file ?: return emptyList()
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONObject(f.readText()).optJSONArray("items") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(OutboxItem::fromJson) }
        } catch (t: Throwable) {
            emptyList()
        }
    }

    private fun persist(list: List<OutboxItem>) {
        val f = file ?: return
        runCatching {
            // An empty queue deletes the file, and load reads a missing file as empty.
            if (list.isEmpty()) f.delete() else {
                // Writing to a temp file and then renaming means load never reads a half-written
                // file.
                val tmp = File(f.parentFile, "${f.name}.tmp")
                val json = JSONObject()
                    .put("v", 1)
                    .put("items", JSONArray(list.map { it.toJson() }))
                tmp.writeText(json.toString())
                // If the rename fails, the target is deleted and the rename tried once more.
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
            }
        }
    }

    private fun emit(o: Outcome) {
        // A fresh map is needed because StateFlow only emits when the new value differs from the
        // old.
        val m = (outcomes.value.toMutableMap()).apply { put(o.item.clientId, o) }
        // bound: keep the newest outcomes only
        while (m.size > 50) { val oldest = m.minByOrNull { it.value.seq }!!; m.remove(oldest.key) }
        outcomes.value = m
    }

    // ── runner ─────────────────────────────────────────────────────────────────

    private suspend fun loop() {
        while (true) {
            // If runDue throws, the runner waits 30 s before the next pass.
            val wait = runCatching { runDue() }.getOrDefault(30_000L)
            // Clamped to 500 ms–60 s: runDue returning 0 still waits 500 ms, unless a kick arrives
            // first.
            withTimeoutOrNull(wait.coerceIn(500, 60_000L)) { kick.receive() }
        }
    }

    /** Attempts every due item, one at a time in FIFO order; returns ms until the next waiter. */
    @Suppress("LoopWithTooManyJumpStatements")
    private suspend fun runDue(): Long {
        // Not signed in and not using the mock: sends nothing and checks again in 30 s.
        if (Api.sessionToken == null && !MailApi.usingMock) return 30_000   // not signed in: idle
        var minWait = Long.MAX_VALUE
        // Takes a snapshot, oldest createdMs first. Each entry is re-read, since the list can
        // change while another item is sending.
        for (item in items.filter { it.state == QUEUED }.sortedBy { it.createdMs }) {
            val current = find(item.clientId) ?: continue    // removed meanwhile
            if (current.state != QUEUED) continue
            val now = System.currentTimeMillis()
            // Not yet due: its remaining time bounds the next sleep.
            if (current.nextAttemptMs > now) { minWait = minOf(minWait, current.nextAttemptMs - now); continue }
            attempt(current)
            // An item that went back to waiting adds its new delay to the minimum.
            find(current.clientId)?.let { if (it.state == QUEUED) minWait = minOf(minWait, (it.nextAttemptMs - System.currentTimeMillis()).coerceAtLeast(0)) }
        }
        // No waiting items: sleeps the full 60 s unless kicked.
        return if (minWait == Long.MAX_VALUE) 60_000 else minWait
    }

    private suspend fun attempt(item: OutboxItem) {
        // A null find means the item was removed after the snapshot, so it is skipped.
        synchronized(lock) {
            if (find(item.clientId) == null) return
            inFlightState.value = item.clientId
        }
        val resp = try {
            MailApi.sendRaw(item.draft, item.draftId, item.sendAtMs, item.undoSeconds, item.clientId)
        } finally {
            inFlightState.value = null
        }
        when {
            resp.ok -> {
                val result = MailParse.sendResult(resp.json())
                mutate { l -> l.filterNot { it.clientId == item.clientId } }   // done: off the queue
                emit(Outcome.Sent(item, result, seq.incrementAndGet()))
                MailRepo.bumpLocal()
            }
            // No connection (0), 401, 408, 429 and any 5xx count as transient: the attempt is
            // counted and retried later.
            resp.code == 0 || resp.code == 401 || resp.code == 408 || resp.code == 429 || resp.code >= 500 -> {
                val attempts = item.attempts + 1
                val delay = retryDelay(resp, attempts)
                val msg = if (resp.code == 0) "Waiting for a connection." else resp.message
                var updated = item
                // updated keeps the stored copy for the outcome. If the item is gone, the outcome
                // carries the item as it was sent.
                mutate { l -> l.map { if (it.clientId == item.clientId) it.copy(attempts = attempts, nextAttemptMs = System.currentTimeMillis() + delay, error = msg).also { c -> updated = c } else it } }
                emit(Outcome.Retrying(updated, msg, seq.incrementAndGet()))
            }
            else -> {
                // Any other client error: mark the item failed.
                if (resp.error == "not_activated") MailRepo.markNotActivated()
                val msg = resp.message
                var updated = item
                // Failed items stay listed but the runner skips them, until retry or remove.
                mutate { l -> l.map { if (it.clientId == item.clientId) it.copy(state = FAILED, error = msg, attempts = item.attempts + 1).also { c -> updated = c } else it } }
                emit(Outcome.Failed(updated, msg, seq.incrementAndGet()))
            }
        }
    }

    /**
     * Retry-After (seconds or HTTP-date), else resets_at_ms from the 429 body,
     * else jittered exponential backoff 2s→5m.
     */
    private fun retryDelay(r: MailApi.Resp, attempts: Int): Long {
        // A Retry-After header wins, clamped to 1 s–1 h.
        retryAfterMs(r.retryAfter)?.let { return it.coerceIn(1_000, 3_600_000) }
        if (r.code == 429) {
            val resetMs = r.json().let { MailParse.long(it, "resets_at_ms") }
            // Used only when the reset time is still ahead, capped at one day.
            if (resetMs != null) { val wait = resetMs - System.currentTimeMillis(); if (wait > 0) return wait.coerceAtMost(86_400_000) }
        }
        // Examples: attempt 1 gives 2000 ms, attempt 3 gives 8000 ms, and attempt 9 or later gives
        // 512000 ms before the cap.
        val step = 2_000L shl (attempts - 1).coerceIn(0, 8)   // 2s,4s,... capped by the ceiling below
        val base = step.coerceAtMost(300_000)
        // ±20%: a base of 8000 ms becomes 6400–9600 ms.
        val jitter = (base * 0.2 * (Math.random() * 2 - 1)).toLong()
        return (base + jitter).coerceAtLeast(1_000)
    }

    private fun retryAfterMs(h: String?): Long? {
        val v = h?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A plain number is seconds: "120" gives 120000 ms.
        v.toLongOrNull()?.let { return it * 1000 }
        return runCatching {
            // An HTTP-date gives the time left until it, which is negative if it has passed.
            // retryDelay raises that to 1 s, and a parse failure returns null.
            ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - System.currentTimeMillis()
        }.getOrNull()
    }

    // ── outcomes ───────────────────────────────────────────────────────────────

    sealed class Outcome {
        /**
         * The queue entry as it stood when the outcome was recorded.
         */
        abstract val item: OutboxItem
        /**
         * Taken from the shared counter, so a higher seq is always a later outcome.
         */
        abstract val seq: Long
        data class Sent(override val item: OutboxItem, val res: SendResult, override val seq: Long) : Outcome()
        data class Retrying(override val item: OutboxItem, val message: String, override val seq: Long) : Outcome()
        data class Failed(override val item: OutboxItem, val message: String, override val seq: Long) : Outcome()
    }
}
