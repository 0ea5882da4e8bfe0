/*
 * Marks LoansVisible's screen as closed and clears its loan id when the effect is disposed.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.DisposableEffectResult

internal class LoansScreenOnDispose : DisposableEffectResult {
    override fun dispose() {
        LoansVisible.screenOpen = false
        LoansVisible.loanId = null
    }
}
