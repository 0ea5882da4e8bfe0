package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes [observer] from [owner]'s lifecycle when the effect leaves composition.
 */
class LifecycleObserverDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Without this removal the observer stays registered and keeps receiving events after the effect
   * leaves composition.
   */
  override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
