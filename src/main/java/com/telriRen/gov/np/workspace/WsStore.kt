package com.telriRen.gov.np.workspace

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// ════════════════════════════════════════════════════════════════════════════
// Query store — key-based cache of fetch results (Map<key, QState>). `retain`/`release` count active observers;
// invalidate refetches observed keys (keeping prior data while loading) and drops the rest.
// ════════════════════════════════════════════════════════════════════════════
class WsStore(private val scope: CoroutineScope) {
    private val states = mutableStateMapOf<String, QState>()
    private val fetchers = HashMap<String, (suspend () -> Any?)>()
    private val seqs = HashMap<String, Int>()
    private val subs = HashMap<String, Int>()            // active observer counts (gates invalidate → refire)

    /**
     * An unknown key returns a fresh default state without storing it.
     */
    fun state(key: String): QState = states[key] ?: QState()

    // Register the fetcher; fetch if the key is new or `force` is set.
    fun ensure(key: String, fetcher: suspend () -> Any?, force: Boolean = false) {
        val isNew = !fetchers.containsKey(key)
        fetchers[key] = fetcher
        // For a known key only the fetcher is replaced, so the next run uses the latest closure.
        if (isNew) { states[key] = QState(); run(key) } else if (force) run(key)
    }

    fun retain(key: String) { subs[key] = (subs[key] ?: 0) + 1 }
    /**
     * Clamped at zero so extra releases never make the count negative.
     */
    fun release(key: String) { subs[key] = maxOf(0, (subs[key] ?: 0) - 1) }

    // Only the latest run for a key may write its result.
    private fun run(key: String) {
        val f = fetchers[key] ?: return
        // Each run takes a new sequence number. Older runs still in flight see a mismatch and
        // discard their result.
        val seq = (seqs[key] ?: 0) + 1; seqs[key] = seq
        val prev = states[key] ?: QState()
        // Prior data stays in place while loading.
        if (!prev.loading) states[key] = prev.copy(loading = true)
        scope.launch {
            try {
                val d = f()
                if (seqs[key] != seq) return@launch
                states[key] = QState(d, null, false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than recorded as the query's error.
                throw e
            } catch (e: Throwable) {
                if (seqs[key] != seq) return@launch
                // A failure keeps the last good data alongside the error.
                states[key] = QState(states[key]?.data, e, false)
            }
        }
    }

    // Rewrite cached data for keys matching `match`.
    fun <T> mutate(match: (String) -> Boolean, fn: (T, String) -> T) {
        for (k in states.keys.toList()) {
            if (!match(k)) continue
            val st = states[k] ?: continue
            val data = st.data ?: continue
            @Suppress("UNCHECKED_CAST") val next = fn(data as T, k)
            // Writes only when fn returns a different object, so an unchanged value triggers no
            // state update.
            if (next !== data) states[k] = st.copy(data = next)
        }
    }

    // Invalidate matching keys: refetch those with active observers, drop the rest.
    fun invalidate(match: (String) -> Boolean = { true }) {
        for (k in fetchers.keys.toList()) {
            if (!match(k)) continue
            // Bumping seqs also makes any in-flight run for this key find a mismatch and drop its
            // result.
            if ((subs[k] ?: 0) > 0) run(k) else { fetchers.remove(k); states.remove(k); seqs[k] = (seqs[k] ?: 0) + 1 }
        }
    }
}
