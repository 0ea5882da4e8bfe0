package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Restores the system bar appearance that was in place before the dark bars were applied. */
class DarkSystemBarsRestore(
    private val prevStatus: Boolean?,
    private val prevNav: Boolean?,
    private val ctl: WindowInsetsControllerCompat,
) : DisposableEffectResult {

    override fun dispose() {
        // A null previous value means nothing was recorded for that bar, so its current appearance
        // is left unchanged.
        prevStatus?.let { ctl.isAppearanceLightStatusBars = it }
        prevNav?.let { ctl.isAppearanceLightNavigationBars = it }
    }
}
