/*
 * Releases the live session when the effect leaves composition or restarts.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession

class GoLiveSessionDispose(
    private val session: JhalakLiveSession
) : DisposableEffectResult {
  override fun dispose() {
    session.release()
  }
}
