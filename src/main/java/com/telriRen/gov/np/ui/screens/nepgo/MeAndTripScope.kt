package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.coroutineScope

/**
 * Scope holder that runs [MeAndTripLoader] inside a `coroutineScope`, so the
 * screen's load site references a named class's `load()` method instead of
 * an inline `suspend { ... }` block.
 */
internal class MeAndTripScope(
    private val session: NepGoSession,
) {
    /**
     * coroutineScope returns only once both fetches have finished or been cancelled.
     */
    suspend fun load(): Pair<NepGoApi.Me, NepGoApi.TripView?> =
        coroutineScope { MeAndTripLoader(session).load(this) }
}
