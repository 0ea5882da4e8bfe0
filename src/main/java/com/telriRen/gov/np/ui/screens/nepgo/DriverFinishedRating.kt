package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.NepGoApi

/** Submits the driver's star rating for the trip, then invokes [onDone]. */
internal suspend fun rateTripAndFinish(
    trip: NepGoApi.TripView,
    onDone: () -> Unit,
    stars: MutableIntState,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // onDone runs only after rate succeeds; a throw from either becomes the error text, and busy
    // clears regardless.
    runCatching { NepGoApi.rate(trip.id, stars.value, null); onDone() }.onFailure { err.value = errText(it) }
    busy.value = false
}
