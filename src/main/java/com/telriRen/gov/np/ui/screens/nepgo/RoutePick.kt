/*
 * Holds Compose-observable state for choosing a route's pickup and drop places by search or map
 * tap. Callers set target, then choose (directly or via tapTo) stores the place, clears the search
 * fields and sends the next choice to drop.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.NepGoApi

class RoutePick {
    var pickup: NepGoApi.Place? by mutableStateOf(null)
    var pickupManual by mutableStateOf(false)
    var drop: NepGoApi.Place? by mutableStateOf(null)
    /**
     * Only the exact string "pickup" makes choose fill pickup; any other value fills drop.
     */
    var target by mutableStateOf("drop")
    var query by mutableStateOf("")
    var results by mutableStateOf<List<GeoHit>>(emptyList())
    var searching by mutableStateOf(false)
    var searchErr by mutableStateOf<String?>(null)
    var focused by mutableStateOf(false)
    var dropEditing by mutableStateOf(false)
    /**
     * True while the search field has focus or holds non-blank text.
     */
    val editing get() = focused || query.isNotBlank()

    fun choose(p: NepGoApi.Place) {
        if (target == "pickup") {
            pickup = p
            pickupManual = true
        } else {
            drop = p
        }
        target = "drop"
        dropEditing = false
        query = ""
        results = emptyList()
        searchErr = null
    }

    /** A map tap: names the spot (reverse geocoding, else its coordinates) and chooses it for [target]. */
    suspend fun tapTo(ctx: Context, lat: Double, lng: Double) {
        // US locale keeps a dot as decimal mark, giving e.g. "27.71720, 85.32400".
        val label = NgGeo.reverse(ctx, lat, lng) ?: String.format(java.util.Locale.US, "%.5f, %.5f", lat, lng)
        choose(NepGoApi.Place(lat, lng, label))
    }
}
