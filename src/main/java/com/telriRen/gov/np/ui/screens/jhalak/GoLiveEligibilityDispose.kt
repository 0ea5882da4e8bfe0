/*
 * Clears the shared JhalakPip.eligible flag when this effect is disposed.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult

class GoLiveEligibilityDispose : DisposableEffectResult {
  override fun dispose() {
    JhalakPip.eligible = false
  }
}
