package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nepal-aware location search and reverse geocoding via the platform Geocoder.
 * Degrades gracefully when Geocoder isn't available.
 */
object NgGeo {

    fun available(): Boolean = Geocoder.isPresent()

    /** Returns candidates, nearest the user when a location is known. Throws if unavailable. */
    suspend fun search(ctx: Context, q: String, near: Location?): List<GeoHit> =
        withContext(Dispatchers.IO) {
            // Throws rather than returning an empty list, so callers can tell "no service" apart
            // from "no matches".
            if (!Geocoder.isPresent())
                throw IllegalStateException("Place search isn't available on this device. Tap the map to drop a pin instead.")
            val gc = Geocoder(ctx, Locale.getDefault())
            // Bias to Nepal's bounding box (lat 26.3–30.5, lng 80.0–88.3) so results
            // stay in-country, then fall back to an explicit "Nepal" suffix.
            val res = runCatching {
                // Asks for at most 8 results. A failure here becomes an empty list, so the "Nepal"
                // suffix fallback still runs.
                gc.getFromLocationName(q, 8, 26.3, 80.0, 30.5, 88.3)
            }.getOrNull() ?: emptyList()
            val all = if (res.isNotEmpty()) res else
                runCatching { gc.getFromLocationName("$q, Nepal", 8) }.getOrNull() ?: emptyList()

            // Entries without coordinates can't be placed. Hits are then de-duplicated on
            // coordinates rounded to 4 decimals (about 11 m). With no location the sort key is
            // always 0, and the stable sort keeps geocoder order.
            all.filter { it.hasLatitude() && it.hasLongitude() }
                .map { a ->
                    val addr = a.getAddressLine(0)
                        ?: listOfNotNull(a.featureName, a.locality).joinToString(", ")
                    val parts = addr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    // An all-digit featureName such as a house number is skipped for the first
                    // address part, then for the query.
                    val name = a.featureName?.takeIf { it.isNotBlank() && !it.all(Char::isDigit) }
                        ?: parts.firstOrNull() ?: q
                    val sub = parts.filter { it != name }.take(3).joinToString(", ")
                    GeoHit(name, sub, a.latitude, a.longitude)
                }
                .distinctBy { "%.4f,%.4f".format(it.lat, it.lng) }
                .sortedBy { if (near != null) haversineKm(near.latitude, near.longitude, it.lat, it.lng) else 0.0 }
        }

    /** Reverse lookup → human-readable area name, or null. */
    suspend fun reverse(ctx: Context, lat: Double, lng: Double): String? = withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        runCatching {
            @Suppress("DEPRECATION")
            val a = Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()
                ?: return@runCatching null
            // Keeps at most two address parts with a non-digit, non-space character, which drops
            // bare postcodes. A blank result or any failure returns null.
            a.getAddressLine(0)?.split(",")?.map { it.trim() }
                ?.filter { it.isNotEmpty() && it.any { c -> !c.isDigit() && c != ' ' } }
                ?.take(2)?.joinToString(", ")
                ?: listOfNotNull(a.thoroughfare ?: a.featureName,
                    a.subLocality ?: a.locality).joinToString(", ")
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
