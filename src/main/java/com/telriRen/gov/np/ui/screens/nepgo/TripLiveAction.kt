/*
 * Packages the trip action as a no-argument function object, capturing the scope, trip, trips list
 * and state holders once, so a click can run runTripLiveAction.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.CoroutineScope

/** Click handler that runs [runTripLiveAction] with the captured panel state. */
internal class TripLiveAction(
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val view: NepGoApi.TripView,
    private val trips: RiderTrips,
    private val comment: MutableState<String>
) : () -> Unit {
    /**
     * Every call forwards the same objects captured at construction.
     */
    override fun invoke() = runTripLiveAction(scope, err, busy, view, trips, comment)
}
