package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.telriRen.gov.np.core.NepGoApi

/** Picks the given driver's offer for the trip; on failure shows the error and reloads the trips. */
internal suspend fun pickTrip(
    trips: RiderTrips,
    view: NepGoApi.TripView,
    person: NepGoApi.Person,
    err: MutableState<String?>,
    busy: MutableState<String?>
) {
    try {
        val picked = NepGoApi.pick(view.id, person.user_id)
        trips.started(picked)
    } catch (e: Throwable) {
        if (e is CancellationException) { busy.value = null; throw e }
        // Success already hands the picked trip to started, so only failure reloads.
        err.value = errText(e); trips.refresh()
    }
    // Null means no pick is in progress.
    busy.value = null
}
