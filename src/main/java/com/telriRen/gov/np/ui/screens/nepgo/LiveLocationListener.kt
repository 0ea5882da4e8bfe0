package com.telriRen.gov.np.ui.screens.nepgo

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.MutableState

/** Always accepts GPS fixes; fixes from other providers are accepted only when they are more than
 *  15 s newer than the current one or at most three times less accurate. */
internal class LiveLocationListener(private val state: MutableState<Location?>) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        val cur = state.value
        // The first fix from any provider is taken, and GPS fixes always replace the current one.
        if (cur == null || loc.provider == LocationManager.GPS_PROVIDER) { state.value = loc; return }
        val isNewer = loc.time - cur.time > 15_000
        // For example, with a current accuracy of 10 m, a 30 m network fix is accepted and a 31 m
        // one is rejected, unless it is more than 15,000 ms newer.
        val betterAccuracy = loc.accuracy <= cur.accuracy * 3
        if (isNewer || betterAccuracy) state.value = loc
    }
    @Deprecated("Deprecated in Java") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
