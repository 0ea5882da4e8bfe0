/*
 * A disposal result that calls each stored unsubscribe callback in list order.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class UnsubscribeAll(private val unsubs: List<() -> Unit>) : DisposableEffectResult {
    override fun dispose() { unsubs.forEach { it.invoke() } }
}
