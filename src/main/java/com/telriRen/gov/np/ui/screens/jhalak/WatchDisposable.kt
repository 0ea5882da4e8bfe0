/*
 * When the effect ends, reports the clip's accumulated watch time to RecsEvents and resets the
 * shared ClipWatch counters.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult

import com.telriRen.gov.np.core.RecsEvents
import com.telriRen.gov.np.core.jhalak.JhalakApi

class WatchDisposable(
    private val watching: Boolean,
    private val watch: ClipWatch,
    private val initial: JhalakApi.Video,
) : DisposableEffectResult {
    override fun dispose() {
        if (watching && watch.ms > 0) {
            // A dur of 0 falls back to initial.duration_ms.
            RecsEvents.watch("clip:${initial.id}", "clips", watch.ms,
                watch.dur.takeIf { it > 0 } ?: initial.duration_ms, watch.rewatch)
            // Resetting keeps a later dispose from reporting the same time again.
            watch.ms = 0; watch.rewatch = false; watch.lastPos = 0
        }
    }
}
