/*
 * Wraps a callback so Compose runs it when the effect is disposed.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.DisposableEffectResult

internal class LoansListOnDispose(
    private val off: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        off()
    }
}
