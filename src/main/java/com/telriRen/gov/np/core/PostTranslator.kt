package com.telriRen.gov.np.core

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/*
 * Client for community post translation. Singleton, guarded against a slow backend:
 *
 *   - Concurrency gate: at most 4 translation calls are in flight at once; the rest queue
 *     behind [gate].
 *   - Failure backoff: a failed id is not retried inside [RETRY_AFTER_MS] unless forced.
 *   - No retry loop inside a request; the caller decides when to re-ask.
 *   - Pull-only: nothing calls this unless a translation is requested.
 *
 * State is held in observable maps so Compose screens recompose when a translation lands.
 */
object PostTranslator {

    fun target(): String = if (AppLanguage.lang == "hi") "hi" else "ne"

    sealed interface State {
        data object Loading : State
        data class Done(val t: Translation) : State
        data object Failed : State
    }

    data class Translation(val title: String?, val body: String, val same: Boolean)

    // A failed id is not retried for this long.
    private const val RETRY_AFTER_MS = 300_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Max translation calls in flight at once; the rest queue behind the gate.
    internal val gate = Semaphore(4)
    internal val failedAt = HashMap<String, Long>()

    val states = mutableStateMapOf<String, State>()

    /**
     * The language comes first in the key, so one post keeps a separate state per language, e.g.
     * "ne:42" and "hi:42".
     */
    private fun key(id: String, lang: String) = "$lang:$id"

    fun state(id: String, lang: String = target()): State? = states[key(id, lang)]
    fun translation(id: String, lang: String = target()): Translation? =
        (states[key(id, lang)] as? State.Done)?.t

    /** Drop a post's cached state so it is re-fetched. */
    fun invalidate(id: String) {
        // The failure timestamps are cleared too, so the next request is not held back by the
        // backoff.
        listOf("ne", "hi", "en").forEach { states.remove(key(id, it)); failedAt.remove(key(id, it)) }
    }

    /**
     * Request a translation for [id] into [lang]. No-op if already loaded, in flight, or still
     * inside the failure-backoff window (unless [force]). Returns immediately; the result lands
     * in [states].
     */
    fun request(id: String, force: Boolean = false, lang: String = target()) {
        val k = key(id, lang)
        when (states[k]) {
            is State.Done, State.Loading -> return
            State.Failed -> {
                val last = failedAt[k]
                // Within 300000 ms (five minutes) of a failure the request is skipped unless
                // forced; a Failed state with no timestamp retries at once.
                if (!force && last != null && System.currentTimeMillis() - last < RETRY_AFTER_MS) return
            }
            null -> {}
        }
        // This is set before launching, so a second request made before the coroutine runs already
        // sees Loading.
        states[k] = State.Loading
        scope.launch {
            // The wait for a permit happens inside the coroutine, so request() returns at once
            // even when all 4 permits are taken.
            gate.acquire()
            try {
                val r = Api.communityTranslate(id, lang)
                states[k] = State.Done(Translation(r.title, r.body, r.same == true))
                failedAt.remove(k)
            } catch (_: Throwable) {
                states[k] = State.Failed
                failedAt[k] = System.currentTimeMillis()
            } finally {
                // The permit is released on failure as well; otherwise each failed call would
                // leave one permit fewer.
                gate.release()
            }
        }
    }

    /** True if at least half of the letters in the text are Devanagari. */
    fun isDevanagari(s: String): Boolean {
        var letters = 0; var deva = 0
        for (ch in s) {
            if (ch.isLetter()) { letters++; if (ch.code in 0x0900..0x097F) deva++ }
        }
        // No letters gives false. For example, 2 Latin and 2 Devanagari letters give 4 >= 4, which
        // is true.
        return letters > 0 && deva * 2 >= letters
    }
}
