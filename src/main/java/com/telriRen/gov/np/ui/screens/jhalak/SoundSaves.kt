package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.mutableStateMapOf

import com.telriRen.gov.np.core.jhalak.JhalakApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Session-level sound save registry.
 *
 * Keeps optimistic overrides on top of each sound's `viewer.saved`. A toggle
 * flips the local value first, then is reconciled with the state the API
 * returns, or rolled back if the request fails.
 */
object SoundSaves {
    /**
     * Keyed by sound id. A state map lets readers recompose when an entry changes. Entries are
     * never removed.
     */
    private val overrides = mutableStateMapOf<String, Boolean>()

    /** Current saved for [s]: optimistic override if any, else the API value. */
    fun isSaved(s: JhalakApi.Sound): Boolean = overrides[s.id] ?: s.viewer.saved

    fun toggle(
        scope: CoroutineScope,
        s: JhalakApi.Sound,
        onError: (String) -> Unit = {},
    ) {
        // Flips the effective value, so repeated taps alternate even before a response arrives.
        val next = !isSaved(s)
        overrides[s.id] = next
        scope.launch {
            // On success the stored value returned by the API replaces next. On failure the
            // override is set back to !next.
            runCatching { JhalakApi.saveSound(s.id, next) }
                .onSuccess { stored -> overrides[s.id] = stored }
                .onFailure {
                    overrides[s.id] = !next
                    onError("Couldn't save this sound. Try again.")
                }
        }
    }
}
