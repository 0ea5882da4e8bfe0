/*
 * Runs when a list visibility effect leaves composition. It stops observing the lifecycle, hands
 * `since` to trackListVisibilityCloseAll for the surface, and then calls RecsEvents.flush.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.telriRen.gov.np.core.RecsEvents

internal class TrackListVisibilityDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val since: HashMap<String, Long>,
    private val surface: String,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        trackListVisibilityCloseAll(since = since, surface = surface)
        RecsEvents.flush()
    }
}
