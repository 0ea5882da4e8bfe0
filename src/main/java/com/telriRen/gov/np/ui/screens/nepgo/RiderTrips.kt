package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.core.NepGoApi.HistoryRow
import com.telriRen.gov.np.core.NepGoApi.TripView

/**
 * Rider-side trip state. The backend `/active` is the source of truth: each
 * refresh re-derives `trip` (live, to poll) and `ended` (to show once) from it.
 */
class RiderTrips {
    var trip by mutableStateOf<TripView?>(null)   // live status to poll + show ("current")
    var ended by mutableStateOf<TripView?>(null)   // terminal trip to show once
    var loaded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var driversNotified by mutableStateOf<Int?>(null)

    /** Scheduled rider trips, set from history results via [noteHistory]. */
    var upcoming by mutableStateOf<List<HistoryRow>>(emptyList())

    /** Keeps the scheduled rider trips with a scheduled time from a history result. */
    fun noteHistory(rows: List<HistoryRow>) {
        upcoming = rows.filter {
            it.isScheduled && it.role == "rider" && it.scheduled_for_ms != null
        }
    }

    /** Trip ids the rider dismissed; /active results with these ids are ignored. */
    private val dismissed = mutableSetOf<String>()

    // The "current" trip is live: poll it while it exists.
    val polling: Boolean get() = trip?.isLive == true

    /** Re-checks /active and updates the current and ended trip. */
    suspend fun refresh() {
        // A failed /active call leaves trip and ended unchanged and only records the error.
        runCatching {
            // Only adopt a trip where this user is the rider and that wasn't dismissed.
            val active = NepGoApi.active()?.takeIf {
                it.role == "rider" && it.id !in dismissed
            }
            val prev = trip
            // Take /active as-is when it has a trip or nothing live is shown; only a live trip
            // that vanished needs the lookup.
            if (active != null || prev == null || !prev.isLive) {
                trip = active
            } else {
                // /active is empty while a live trip is shown: ask /trip/{id}
                // for its state. A completed trip stays current; otherwise the
                // trip ends, marked cancelled if the lookup failed.
                val polled = runCatching { NepGoApi.trip(prev.id) }.getOrNull()
                if (polled != null && polled.status == "completed") {
                    trip = polled
                } else {
                    // If the lookup fails for a live trip, ended shows that trip with status
                    // "cancelled".
                    ended = polled ?: prev.copy(status = "cancelled")
                    trip = null
                }
            }
            error = null
        }.onFailure { error = errText(it) }
        // Set even on failure, so the first load always finishes.
        loaded = true
    }

    /** Shows a newly requested trip right away. */
    fun started(t: TripView) {
        // Clears any earlier ended trip so it isn't shown alongside the new one.
        driversNotified = t.drivers_notified
        ended = null
        trip = t
    }

    fun dismiss() {
        // Remembering the id keeps the next refresh from adopting this trip again; the set lasts
        // only for this instance.
        trip?.let { dismissed += it.id }
        trip = null
    }

    /** Withdraws the open request; returns an error message, or null when it's done. */
    suspend fun cancelRequest(t: TripView): String? = cancelWith(t, "rider cancelled request")

    /** Cancels the accepted ride; returns an error message, or null when it's done. */
    suspend fun cancelRide(t: TripView): String? = cancelWith(t, "rider cancelled")

    private suspend fun cancelWith(t: TripView, reason: String): String? = try {
        NepGoApi.cancel(t.id, reason)
        ended = t.copy(status = "cancelled", cancel_reason = reason)
        trip = null
        null
    } catch (e: Throwable) {
        refresh()
        errText(e)
    }

    /** Rates the driver of a finished trip and dismisses it; returns an error message, or null. */
    suspend fun submitRating(t: TripView, stars: Int, comment: String?): String? = try {
        NepGoApi.rate(t.id, stars, comment)
        dismiss()
        null
    } catch (e: Throwable) {
        errText(e)
    }
}
