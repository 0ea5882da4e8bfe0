/*
 * Tears down a MapView when its Compose effect is disposed, by detaching the lifecycle observer
 * and then taking the map through pause, stop and destroy.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

internal class MapViewDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so the owner's later lifecycle events no longer reach this observer.
        owner.lifecycle.removeObserver(observer)
        try {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        } catch (e: Throwable) {}
    }
}
