package com.telriRen.gov.np.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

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

/** Asks the GPS and network providers for a fix and hands the first one to [onFix]; the listener is then removed, or after a minute with no fix. */
@SuppressLint("MissingPermission")
internal fun requestOneFix(ctx: Context, onFix: (Double, Double) -> Unit) {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
    var done = false
    lateinit var listener: ShareLocationListener
    listener = ShareLocationListener { lat, lng -> if (!done) { done = true; lm.removeUpdates(listener); onFix(lat, lng) } }
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
        runCatching { if (lm.isProviderEnabled(p)) lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper()) }
    }
    // With no fix within a minute, the request is given up so the listener doesn't stay registered.
    Handler(Looper.getMainLooper()).postDelayed({ if (!done) { done = true; lm.removeUpdates(listener) } }, 60_000L)
}
