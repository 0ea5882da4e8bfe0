package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the signed-in account and any active trip concurrently within the
 * given [CoroutineScope], isolated so the screen references a named loader
 * class instead of an inline block.
 *
 * Returns a [Pair] of the fresh [NepGoApi.Me] and the active trip (or `null`
 * — see [ActiveTripLoader]'s own docstring for why "no active trip" is folded
 * into the success type rather than distinguished from a failed lookup).
 */
internal class MeAndTripLoader(
    private val session: NepGoSession,
) {
    suspend fun load(scope: CoroutineScope): Pair<NepGoApi.Me, NepGoApi.TripView?> {
        // Both are started before either is awaited, so the two requests run at the same time.
        val me = scope.async { RefreshMeLoader(session).load() }
        val trip = scope.async { ActiveTripLoader().load() }
        // A failed refresh throws here and also cancels the sibling trip fetch in the shared
        // scope.
        return me.await() to trip.await()
    }
}
