package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.NepGoApi

/** Cancels the scheduled booking; a failure is shown through [errState], and [busyState] is cleared afterwards. */
private suspend fun cancelScheduledTrip(
    t: NepGoApi.TripView,
    onCancelled: () -> Unit,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    var err by errState
    var busy by busyState
    // onCancelled runs only after the cancel call returns, and a throw from it is also reported
    // through err.
    try {
        NepGoApi.cancel(t.id, "rider cancelled scheduled trip"); onCancelled()
    } catch (e: Throwable) { err = errText(e) }
    // Reached on success and failure alike, so busy never stays set.
    busy = false
}
