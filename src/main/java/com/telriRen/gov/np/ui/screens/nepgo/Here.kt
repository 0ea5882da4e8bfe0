package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.location.Location

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Current location state for NepGo: coordinates, a place label, a busy flag
 * and a readable error.
 */
internal class Here {
    var lat by mutableStateOf<Double?>(null)
    var lng by mutableStateOf<Double?>(null)
    var label by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Null unless both coordinates are set; the provider name is only a label.
     */
    fun location(): Location? =
        if (lat != null && lng != null) Location("nepgo").apply { latitude = lat!!; longitude = lng!! } else null

    /** Seeds from the last known fix when no position is set yet. */
    fun seed(ctx: Context) {
        // Keeps any position already set, so a last known fix never overwrites it.
        if (lat != null) return
        NgLocation.last(ctx)?.let { lat = it.latitude; lng = it.longitude }
    }

    /** Fetches the current location and sets lat/lng plus a place label,
     *  or a readable error. */
    suspend fun locate(ctx: Context) {
        busy = true
        error = null
        val l = NgLocation.current(ctx)
        if (l == null) {
            error = "Couldn't get your location. Turn on location services and try again."
        } else {
            lat = l.latitude; lng = l.longitude
            // Falls back to a fixed label when reverse geocoding gives nothing.
            label = NgGeo.reverse(ctx, l.latitude, l.longitude) ?: "Current location"
        }
        // Cleared on both the success and the error path.
        busy = false
    }
}
