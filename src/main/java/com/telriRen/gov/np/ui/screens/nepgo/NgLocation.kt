package com.telriRen.gov.np.ui.screens.nepgo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** Device location through the platform LocationManager: permission check, last known fix, one fresh fix. */
object NgLocation {
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)

    /** True when fine or coarse location access is granted. */
    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The newest last known fix of any provider; null without permission or without any fix. */
    @Suppress("MissingPermission")
    fun last(ctx: Context): Location? {
        if (!granted(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return PROVIDERS.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    }

    /** The first fresh fix from the GPS or network provider within [timeoutMs]; null without
     *  permission, with both providers off, or on timeout. */
    @Suppress("MissingPermission")
    suspend fun current(ctx: Context, timeoutMs: Long = 10_000L): Location? {
        if (!granted(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val on = PROVIDERS.take(2).filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (on.isEmpty()) return null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The first fix from either provider wins; both registrations end with it.
                        lm.removeUpdates(this)
                        if (cont.isActive) cont.resume(location)
                    }
                }
                on.forEach { p -> runCatching { lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper()) } }
                cont.invokeOnCancellation { lm.removeUpdates(listener) }
            }
        }
    }
}
