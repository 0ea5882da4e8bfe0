package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

/** Sends the rating for a finished trip, then dismisses it; failures go to [err]. */
internal suspend fun rateTrip(
    view: NepGoApi.TripView,
    trips: RiderTrips,
    stars: MutableIntState,
    comment: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // dismiss is skipped when rate throws, so the trip stays until a rating goes through.
    try { NepGoApi.rate(view.id, stars.intValue, comment.value); trips.dismiss() }
    catch (e: Throwable) { err.value = errText(e) }
    // Cleared after success and failure alike.
    busy.value = false
}
