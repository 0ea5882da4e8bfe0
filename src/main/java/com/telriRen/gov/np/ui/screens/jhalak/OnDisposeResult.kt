/*
 * Effect result that runs the given callback when Compose disposes the effect.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult

private class OnDisposeResult(
    private val off: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = off()
}
