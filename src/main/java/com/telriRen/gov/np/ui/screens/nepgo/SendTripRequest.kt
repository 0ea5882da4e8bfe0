/*
 * Sends a driver-hire trip request built from the route pick, the pickup point and the form state,
 * then routes the result. A scheduled trip becomes booked and bumps historyTick, while an
 * immediate trip is passed to trips.started. A failure is either handed to the session as a
 * precondition or shown through reqErr. requesting is cleared on every exit, including
 * cancellation, which is rethrown.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.NepGoApi

internal suspend fun sendTripRequest(
    pick: RoutePick, plat: Double, plng: Double, place: NepGoApi.Place, schedAt: Long?,
    trips: RiderTrips, session: NepGoSession?, trans: MutableState<String>, hours: MutableIntState,
    note: MutableState<String>, pay: MutableState<String>, choose: MutableState<Boolean>,
    booked: MutableState<NepGoApi.TripView?>, historyTick: MutableIntState,
    reqErr: MutableState<String?>, requesting: MutableState<Boolean>,
) {
    try {
        val drop = pick.drop
        // The choose flag is sent only when there is no schedAt. A blank note is sent as null, and
        // hours are sent as a Double.
        val trip = NepGoApi.request(
            NepGoApi.TripRequest(
                plat, plng, place.label, drop?.lat, drop?.lng, drop?.label,
                "driver_hire", trans.value, hours.intValue.toDouble(), note.value.trim().ifEmpty { null },
                pay.value, choose.value && schedAt == null, schedAt,
            ),
        )
        if (trip.isScheduled) {
            booked.value = trip
            historyTick.intValue += 1
        } else {
            trips.started(trip)
        }
        // The note is cleared only after a successful request.
        note.value = ""
    } catch (c: CancellationException) {
        // This catch comes before the Throwable catch so cancellation is not reported as an error.
        // The flag is reset here because the rethrow skips the reset at the end.
        requesting.value = false
        throw c
    } catch (t: Throwable) {
        // Without a session, a precondition failure is shown as error text like any other error.
        if (t.isPrecondition() && session != null) session.precondition(GateAction.Hire)
        else reqErr.value = t.errText()
        // A conflict on an immediate request reloads the rider's trips.
        if (t is Api.ServerError && t.code == 409 && schedAt == null) trips.refresh()
    }
    // Reached after success or after a handled failure.
    requesting.value = false
}
