package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi

/**
 * One fetch of the backend's currently-open trip, isolated so the screen
 * references a named loader class instead of an inline `suspend { ... }` block.
 *
 * Swallows any failure and returns `null` — "no active trip" and "the lookup
 * failed" both look the same to the caller.
 */
internal class ActiveTripLoader {
    /**
     * A non-null result always means the lookup succeeded and found an open trip.
     */
    suspend fun load(): NepGoApi.TripView? = runCatching { NepGoApi.active() }.getOrNull()
}
