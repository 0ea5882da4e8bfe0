/*
 * Cancels the trip as the driver. On success it reports a local copy marked cancelled with a note;
 * on failure it puts the error text into err.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.core.NepGoApi.TripView

internal suspend fun cancelTrip(
    trip: TripView,
    onEnded: (TripView) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    try {
        NepGoApi.cancel(trip.id, "driver cancelled")
        onEnded(trip.copy(status = "cancelled", note = "You cancelled this trip."))
    } catch (e: Throwable) {
        err.value = errText(e)
    }
    // Reset after success or failure so the cancel button stops showing busy.
    busy.value = null
}
