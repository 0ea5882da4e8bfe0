/*
 * Effect result that calls the given stop callback each time Compose disposes it.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.runtime.DisposableEffectResult

internal class StopFixesDisposer(private val stop: () -> Unit) :
    DisposableEffectResult {
    override fun dispose() {
        stop()
    }
}
