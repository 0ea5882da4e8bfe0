/*
 * Renders the driver's view of an active trip or hire: a heading and subtitle chosen from the trip
 * status, a details card, an optional navigation button, one action button for the next status, a
 * cancel button and a footer card. The intermediate steps run advanceTrip in the given scope.
 * Completion and cancelling are not run here. Their buttons only set completing or confirmCancel
 * for the caller to act on. The busy, err, completing and confirmCancel states are owned by the
 * caller and shared with it.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi.Person
import com.telriRen.gov.np.core.NepGoApi.Place
import com.telriRen.gov.np.core.NepGoApi.TripView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ActiveDriverTripContent(
    hire: Boolean,
    trip: TripView,
    rider: Person?,
    me: Location?,
    target: Place,
    dropSame: Boolean,
    toPickup: Boolean,
    context: Context,
    err: MutableState<String?>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    completing: MutableState<Boolean>,
    onUpdate: (TripView) -> Unit,
    confirmCancel: MutableState<Boolean>,
) {
    Eyebrow(
        if (hire) "Driver hire · ${trip.hours?.toInt() ?: 0} h" else trip.class_label,
        Ng.green,
    )
    Spacer(Modifier.height(4.dp))
    SerifTitle(
        text = when {
            trip.status == "accepted" -> "Pick up ${firstName(rider?.name)}"
            trip.status == "at_pickup" -> "Waiting for ${firstName(rider?.name)}"
            else -> if (hire) "Hire in progress" else "Drive to destination"
        },
        size = 24.sp,
    )
    // The ETA is computed only when the driver's location and both target coordinates are known;
    // otherwise it is null and the subtitle falls back to the target label.
    val eta = if (me != null && target.lat != null && target.lng != null)
        etaMinutes(me.latitude, me.longitude, target.lat, target.lng) else null
    Body(
        text = when {
            trip.status == "at_pickup" -> "Let the rider know you've arrived at the pickup point."
            // A hire heading to a drop point that equals the pickup (dropSame) has no separate
            // destination, so the ETA is skipped. For example, hire, en_route_drop and dropSame
            // true shows target.label instead.
            eta != null && (!hire || trip.status != "en_route_drop" || !dropSame) ->
                "About $eta min to ${if (toPickup) "pickup" else "drop-off"}"
            else -> target.label.orEmpty()
        },
    )
    Spacer(Modifier.height(14.dp))
    NgCard {
        ActiveDriverTripCardBody(trip = trip, hire = hire, dropSame = dropSame, rider = rider)
    }
    Spacer(Modifier.height(12.dp))
    val showNavigate = target.lat != null && target.lng != null
    // The same rule hides navigation for a hire that ends where it started; coordinates must also
    // be present, because openNavigation needs them.
    if (showNavigate && !(trip.status == "en_route_drop" && hire && dropSame)) {
        GhostButton(
            if (toPickup) "Navigate to pickup" else "Navigate to drop-off",
            Modifier.fillMaxWidth(),
            icon = NgIcons.navigate,
        ) { openNavigation(context, target.lat, target.lng, target.label) }
        Spacer(Modifier.height(10.dp))
    }
    ErrorNote(err.value)
    // The steps run accepted, at_pickup, en_route_drop, completed. Any status outside the first
    // two falls to the else branch and offers completion.
    val (actionLabel, nextStatus) = when (trip.status) {
        "accepted" -> "I've arrived" to "at_pickup"
        "at_pickup" -> (if (hire) "Start hire" else "Start trip") to "en_route_drop"
        else -> (if (hire) "Finish hire" else "Complete trip") to "completed"
    }
    InkButton(
        actionLabel,
        busy = busy.value == "progress",
        color = Ng.green,
        icon = if (nextStatus == "completed") NgIcons.check else NgIcons.chevron,
    ) {
        // Completion is deferred to the caller through completing; only the intermediate steps
        // call advanceTrip directly.
        if (nextStatus == "completed") {
            completing.value = true
        } else {
            // busy names the running action, so "progress" spins this button and "cancel" spins
            // the cancel button.
            busy.value = "progress"
            err.value = null
            scope.launch { advanceTrip(onUpdate, trip, nextStatus, err, busy) }
        }
    }
    // Cancelling is offered in every status except en_route_drop, that is, not once the trip or
    // hire has started.
    if (trip.status != "en_route_drop") {
        Spacer(Modifier.height(10.dp))
        GhostButton(
            "Cancel trip",
            Modifier.fillMaxWidth(),
            color = Ng.red,
            busy = busy.value == "cancel",
        ) { confirmCancel.value = true }
    }
    Spacer(Modifier.height(16.dp))
    NgCard {
        ActiveDriverTripFooter(trip)
    }
}
