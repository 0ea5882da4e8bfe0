package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Restores the prior status-bar icon appearance [prev] on [c] when disposed.
 */
fun LightStatusBarIconsRestoreAppearance(
    c: WindowInsetsControllerCompat,
    prev: Boolean,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // Put back the value read before the effect changed it, so leaving doesn't keep the
        // changed icons.
        c.isAppearanceLightStatusBars = prev
    }
}
