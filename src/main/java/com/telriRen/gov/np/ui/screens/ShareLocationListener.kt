package com.telriRen.gov.np.ui.screens

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

/** LocationListener that forwards each received location's latitude and longitude. */
private class ShareLocationListener(
    private val onResolved: (Double, Double) -> Unit,
) : LocationListener {
    /**
     * Runs on every update, so onResolved can fire repeatedly until the listener is removed.
     */
    override fun onLocationChanged(loc: Location) { onResolved(loc.latitude, loc.longitude) }
    /**
     * Status and provider changes are ignored.
     */
    @Deprecated("LocationListener API noise") override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}
    override fun onProviderEnabled(p: String) {}
    override fun onProviderDisabled(p: String) {}
}
