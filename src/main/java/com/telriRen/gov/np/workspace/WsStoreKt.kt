package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The default throws, so reading this without a provider fails at once.
 */
val LocalWs: ProvidableCompositionLocal<WsCtx> = compositionLocalOf {
    error("Workspace context missing")
}

/**
 * Leased query hook. Returns `(state, refresh)` where `refresh()` forces a
 * re-fetch of `key` through `fetcher`.
 */
@Composable
fun <T> rememberQuery(
    store: WsStore,
    key: String,
    fetcher: suspend () -> T,
): Pair<QStateOf<T>, () -> Unit> {

    // A changed key disposes the old effect, releasing its lease before the new key is retained.
    DisposableEffect(store, key) {
        // Ensures without forcing, then holds a lease until the effect leaves.
        store.ensure(key, { fetcher() as Any })
        store.retain(key)
        onDispose { store.release(key) }
    }

    val raw = store.state(key)
    @Suppress("UNCHECKED_CAST")
    val state = QStateOf<T>(data = raw.data as T?, error = raw.error, loading = raw.loading)

    // Forced fetch only; it takes no extra lease.
    val refresh: () -> Unit = {
        store.ensure(key, { fetcher() as Any }, true) // forced re-fetch
    }

    return Pair(state, refresh)
}
