package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult

/** Named onDispose result that runs the given teardown when the effect leaves composition. */
private class JhalakHomeOnDispose(private val off: () -> Unit) : DisposableEffectResult {
    /**
     * The teardown is supplied by the caller, so this result holds no state.
     */
    override fun dispose() = off()
}
