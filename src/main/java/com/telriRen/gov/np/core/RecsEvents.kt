package com.telriRen.gov.np.core

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Engagement telemetry producer: events are buffered and posted in batches
 * to /v1/events/batch.
 *
 * Keys: `item` is an item key or `user:…` for profile visits. Buffered in
 * memory only; a short buffer is lost under process death.
 */
object RecsEvents {
    private const val FLUSH_AT = 20
    private const val FLUSH_MS = 15_000L
    private const val MAX_QUEUE = 200
    private const val MAX_BATCH = 50
    private const val MAX_IMPRESSIONS = 200
    /**
     * Sent as `sample` in every batch body; only impressions are sampled, all other event types
     * are always kept.
     */
    private const val SAMPLE = 0.5
    private const val DWELL_MIN_MS = 1_000L
    private const val DWELL_MAX_MS = 120_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var timer: Job? = null
    private val lock = Any()
    private val queue = ArrayList<JSONObject>()
    private val seen = HashSet<String>()
    private var impressions = 0
    private var installed = false

    /** Held while the server doesn't support the endpoint (404/405): no HTTP until elapsed. */
    @Volatile
    private var pausedUntilMs = 0L

    private val signedIn get() = !Api.sessionToken.isNullOrEmpty()

    /** Impression: counted once per item until [reset], sampled, capped. `pos` is optional. */
    fun impression(item: String, surface: String, pos: Int? = null) {
        if (!signedIn) return
        synchronized(lock) {
            // The item is marked seen before the cap and sampling checks, so an item that loses
            // the coin flip is not offered again until reset.
            if (!seen.add(item)) return
            if (impressions >= MAX_IMPRESSIONS) return
            if (Random.nextDouble() >= SAMPLE) return
            // Only sampled-in impressions count toward the cap, so at 0.5 about 400 distinct items
            // are seen before 200 impressions stop further ones.
            impressions++
        }
        val o = base("impression", item, surface)
        if (pos != null) o.put("pos", pos)
        enqueue(o)
    }

    /** Open/click on an item. */
    fun open(item: String, surface: String, pos: Int? = null) {
        val o = base("open", item, surface)
        if (pos != null) o.put("pos", pos)
        enqueue(o)
    }

    /** Dwell: whole ms on an item; under 1s is a flick, hard-capped at 2min. */
    fun dwell(item: String, surface: String, ms: Long) {
        if (ms < DWELL_MIN_MS) return
        // 999 ms is dropped; 300_000 ms is sent as 120_000.
        enqueue(base("dwell", item, surface).put("ms", minOf(ms, DWELL_MAX_MS)))
    }

    /**
     * Watch: millis actually played on a short/video; [durMs] optional.
     * [rewatch] flags a loop replay.
     */
    fun watch(item: String, surface: String, ms: Long, durMs: Long?, rewatch: Boolean) {
        if (ms <= 0) return
        enqueue(
            base("watch", item, surface).put("ms", ms).put("rewatch", rewatch).apply {
                // dur_ms is left out when null, zero or negative.
                if (durMs != null && durMs > 0) put("dur_ms", durMs)
            }
        )
    }

    /** Share: one event regardless of channel. */
    fun share(item: String, surface: String) {
        enqueue(base("share", item, surface))
    }

    /** Profile visit: the handle is trimmed and stripped of leading '@'. */
    fun profileVisit(handle: String, surface: String) {
        val bare = handle.trim().trimStart('@')
        // "  @@abc " becomes "user:abc"; a handle of only '@' or spaces sends nothing.
        if (bare.isNotEmpty()) enqueue(base("profile_visit", "user:$bare", surface))
    }

    /** Clears the buffer, the seen set and the impression count. */
    fun reset() {
        synchronized(lock) {
            queue.clear()
            seen.clear()
            impressions = 0
        }
    }

    /** Drain now on a background coroutine; doesn't block. */
    fun flush() {
        scope.launch { drain() }
    }

    private fun base(t: String, item: String, surface: String): JSONObject =
        JSONObject()
            .put("t", t)
            .put("item", item)
            .put("surface", surface)
            .put("ts", System.currentTimeMillis())

    private fun enqueue(o: JSONObject) {
        if (!signedIn) return
        ensureInstalled()
        val size: Int = synchronized(lock) {
            if (queue.size >= MAX_QUEUE) queue.removeAt(0) // drop oldest — bounded even if flush stalls
            queue.add(o)
            queue.size
        }
        // The 20th buffered event flushes at once; below that a single 15s timer picks up the
        // rest.
        if (size >= FLUSH_AT) flush() else armTimer()
    }

    private fun armTimer() {
        synchronized(lock) {
            // A pending timer is not restarted, so later events don't push back the oldest waiting
            // event's send.
            if (timer?.isActive == true) return
            timer = scope.launch {
                delay(FLUSH_MS)
                drain()
            }
        }
    }

    private suspend fun drain() {
        // Sends in batches of at most 50: 120 queued events go as 50, 50, 20.
        while (signedIn) {
            val batch: List<JSONObject>
            synchronized(lock) {
                if (queue.isEmpty()) return
                val n = minOf(MAX_BATCH, queue.size)
                // subList is a view, so it is copied before the range is cleared from the queue.
                batch = ArrayList(queue.subList(0, n)).also { queue.subList(0, n).clear() }
            }
            // The batch is already removed here, so events drained during a pause are discarded.
            if (System.currentTimeMillis() < pausedUntilMs) return // not supported yet — drop quietly
            if (!send(batch)) send(batch) // one retry; a second failure drops the batch
        }
        // Signed out: drop whatever is left
        synchronized(lock) {
            queue.clear()
        }
    }

    /** @return true delivered-or-ignored. Okio/OkHttp blocking call; caller is on an IO thread. */
    private fun send(batch: List<JSONObject>): Boolean {
        val token = Api.sessionToken
        if (token.isNullOrEmpty()) return true // signed out → discard
        val body = JSONObject().put("events", JSONArray(batch)).put("sample", SAMPLE).toString()
        val res =
            try {
                val req =
                    Request.Builder()
                        .url("${Api.baseUrl()}/v1/events/batch")
                        .header("Authorization", "Bearer $token")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build()
                Api.pinnedClient().newCall(req).execute()
            } catch (_: Throwable) {
                return false
            }
        return try {
            res.use {
                val ok = it.isSuccessful
                // 404/405: the endpoint isn't available, so pause sending for ten minutes.
                if (!ok && (it.code == 404 || it.code == 405)) {
                    pausedUntilMs = System.currentTimeMillis() + 10 * 60 * 1000L
                }
                // Other 4xx except 429 count as handled so a rejected batch isn't retried; 429,
                // 5xx and IO errors return false.
                ok || (400 <= it.code && it.code < 500 && it.code != 429)
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun ensureInstalled() {
        if (installed) return
        // Set before posting so later enqueues don't register another observer.
        installed = true
        // Posted to the main looper because lifecycle observers must be added on the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onStop(owner: LifecycleOwner) { flush() } // background = last flushable moment
                })
            } catch (_: Throwable) {
                // No ProcessLifecycleOwner in this process (defensive): background flushes just
                // don't fire; the 15s timer and 20-event threshold still move the data.
            }
        }
    }
}
