/*
 * Removes the observer from the lifecycle when the effect is disposed, so the observer gets no
 * further lifecycle events.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class StoryPersonLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
