/*
 * Tears down a MapLibre map view when its Compose disposable effect ends: it first detaches the
 * lifecycle observer from its owner, then moves the map view through pause, stop and destroy.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

private class DisposeMapViewEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so the owner's later lifecycle events no longer reach this observer once
        // the effect is gone.
        owner.lifecycle.removeObserver(observer)
        // Failures while tearing down the map view are ignored
        runCatching {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }
}
