package com.telriRen.gov.np.ui.screens.nepgo

/** Refreshes the profile when a session exists (driver home tab). */
internal suspend fun refreshDriverHomeSessionIfPresent(session: NepGoSession?) {
    // Without a session this does nothing; refreshMe failures still propagate.
    session?.refreshMe()
}
