/*
 * Turns off keep-screen-on for the view when the effect is disposed.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class GoLiveKeepScreenOnDispose(
    private val view: View
) : DisposableEffectResult {
  override fun dispose() {
    view.keepScreenOn = false
  }
}
