/*
 * Cleans up when its Compose effect leaves: detaches the observer from the owner's lifecycle and
 * removes the editor state from closeRequests.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: EditorState,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        closeRequests.remove(state)
    }
}
