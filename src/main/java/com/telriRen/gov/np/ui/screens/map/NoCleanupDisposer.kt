/*
 * Shared effect result whose dispose does nothing, for effects without teardown.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.runtime.DisposableEffectResult

internal object NoCleanupDisposer : DisposableEffectResult {
    override fun dispose() {}
}
