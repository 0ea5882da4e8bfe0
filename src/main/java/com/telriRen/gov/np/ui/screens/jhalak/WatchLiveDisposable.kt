/*
 * Cleanup for a live-watch effect: dispose releases the session, then sets JhalakPip.eligible to
 * false.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult

import com.telriRen.gov.np.core.jhalak.JhalakLiveSession

class WatchLiveDisposable(private val session: JhalakLiveSession) : DisposableEffectResult {
    override fun dispose() { session.release(); JhalakPip.eligible = false }
}
