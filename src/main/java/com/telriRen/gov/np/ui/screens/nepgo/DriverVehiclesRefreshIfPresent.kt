package com.telriRen.gov.np.ui.screens.nepgo

/** Refreshes the profile when a session exists (vehicles tab). */
internal suspend fun refreshDriverVehiclesSessionIfPresent(session: NepGoSession?) {
    // Without a session this does nothing; refreshMe failures still propagate.
    session?.refreshMe()
}
