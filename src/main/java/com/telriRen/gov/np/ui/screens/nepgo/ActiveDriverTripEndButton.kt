/*
 * Shows the button that finalises a trip. It clears completing, marks progress as busy, then
 * passes the trip returned by NepGoApi.progress, with status completed and the entered fare, to
 * onEnded.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi
import com.telriRen.gov.np.core.NepGoApi.TripView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ActiveDriverTripEndButton(
    scope: CoroutineScope,
    completing: MutableState<Boolean>,
    busy: MutableState<String?>,
    err: MutableState<String?>,
    onEnded: (TripView) -> Unit,
    trip: TripView,
    fare: MutableState<String>,
) {
    TextButton(
        onClick = {
            completing.value = false
            busy.value = "progress"
            err.value = null
            scope.launch {
                try {
                    // A fare that does not parse as a number, such as blank or "12a", is sent as
                    // null instead of throwing.
                    onEnded(NepGoApi.progress(trip.id, "completed", fare.value.toDoubleOrNull()))
                } catch (e: Throwable) {
                    err.value = errText(e)
                }
                // Cleared after either outcome so the action button stops spinning.
                busy.value = null
            }
        },
    ) { ActiveDriverTripEndLabel() }
}
