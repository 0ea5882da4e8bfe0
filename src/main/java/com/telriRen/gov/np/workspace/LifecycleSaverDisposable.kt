/*
 * Unregisters a lifecycle observer when the effect leaves composition, then flushes the saver at
 * once.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleSaverDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val saver: DocSaver,
) : DisposableEffectResult {
    /**
     * The observer is removed before flushNow.
     */
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        saver.flushNow()
    }
}
