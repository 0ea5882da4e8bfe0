/*
 * Sends a ride request built from the form state, then shows an immediate trip through RiderTrips
 * or stores a scheduled booking in booked. Errors go either to the session's precondition handling
 * or to reqErr, and requesting is reset afterwards.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.core.NepGoApi.Place
import com.telriRen.gov.np.core.NepGoApi.TripRequest
import com.telriRen.gov.np.core.NepGoApi.TripView
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun sendRideRequest(
    plat: Double, plng: Double, p: Place, d: Place, schedAt: Long?,
    trips: RiderTrips, session: NepGoSession?,
    cls: MutableState<String>, note: MutableState<String>, pay: MutableState<String>,
    choose: MutableState<Boolean>,
    booked: MutableState<TripView?>, historyTick: MutableIntState,
    reqErr: MutableState<String?>, requesting: MutableState<Boolean>,
) {
    try {
        // The pickup coordinates come from plat and plng, and only its label comes from p.
        val tripView = NepGoApi.request(
            TripRequest(
                plat, plng, p.label, d.lat, d.lng, d.label, "ride",
                vehicleClass = cls.value,
                riderNotes = note.value.trim().ifEmpty { null },
                paymentMethod = pay.value,
                // Choosing a driver applies only to immediate requests.
                allowChoose = choose.value && schedAt == null,
                scheduledAt = schedAt,
            )
        )
        if (tripView.isScheduled) {
            booked.value = tripView
            historyTick.intValue++
        } else trips.started(tripView)
        // The note is cleared only on success, so a failed request keeps the rider's text.
        note.value = ""
    } catch (c: CancellationException) {
        // This resets requesting here because rethrowing skips the final reset, and cancellation
        // must still propagate.
        requesting.value = false
        throw c
    } catch (e: Throwable) {
        // Without a session, a precondition error is shown as text like any other error.
        if (e.isPrecondition() && session != null) {
            session.precondition(GateAction.Ride)
        } else reqErr.value = errText(e)
        // 409 on an immediate request: re-sync the active trip from the server.
        if (e is Api.ServerError && e.code == 409 && schedAt == null) trips.refresh()
    }
    requesting.value = false
}
