package com.telriRen.gov.np.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/*
 * Reactive online presence. Seeded from a snapshot and kept live by Realtime presence events.
 * Observing a user from a composable recomposes when their presence changes.
 */
object Presence {
    private val online = LinkedHashSet<String>()
    private val subs = mutableListOf<() -> Unit>()

    init {
        Realtime.onPresence { ev ->
            if (ev.online) online.add(ev.userId) else online.remove(ev.userId)
            // Callbacks run over a copy, so one that subscribes or unsubscribes while running does
            // not break the loop.
            subs.toList().forEach { it() }
        }
    }

    /** Seed from a snapshot of which users are online. */
    fun seed(ids: List<String>, onlineIds: List<String> = emptyList()) {
        // Users listed in the snapshot take its state; users outside it keep their current state.
        online.removeAll(ids.toSet())
        online.addAll(onlineIds)
        subs.toList().forEach { it() }
    }

    fun set(userId: String, online: Boolean) {
        if (online) this.online.add(userId) else this.online.remove(userId)
        subs.toList().forEach { it() }
    }

    fun isOnline(userId: String): Boolean = userId in online

    /** Whether a user is online, reactive to changes. Pass a stable [userId] key. */
    @Composable
    fun observe(userId: String): Boolean {
        // Keyed on userId, so a new user starts from their current presence and does not keep the
        // old value.
        val tick = remember(userId) { mutableStateOf(isOnline(userId)) }
        DisposableEffect(userId) {
            val cb: () -> Unit = { tick.value = isOnline(userId) }
            subs.add(cb)
            // Removing the callback stops updates to a composable that has left.
            onDispose { subs.remove(cb) }
        }
        return tick.value
    }
}
