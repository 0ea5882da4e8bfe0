package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for LightStatusBarIcons that restores nothing.
 */
fun LightStatusBarIconsNoOpDispose(): DisposableEffectResult =
    object : DisposableEffectResult {
        // Nothing was changed on entry, so there is nothing to undo.
        override fun dispose() {}
    }
