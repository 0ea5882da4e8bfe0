package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

/** Cancels the running trip, marks it as ended and reloads the rider's trips. */
internal suspend fun cancelTrip(
    view: NepGoApi.TripView,
    trips: RiderTrips,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        NepGoApi.cancel(view.id, "rider cancelled")
        // Status and reason are set locally rather than waiting for the reload.
        trips.ended = view.copy(status = "cancelled", ended_reason = "You cancelled this trip.")
        trips.trip = null
    } catch (e: Throwable) {
        err.value = errText(e)
    }
    // Runs after a failed cancel too, then reloads the server's trip state.
    busy.value = false
    trips.refresh()
}
