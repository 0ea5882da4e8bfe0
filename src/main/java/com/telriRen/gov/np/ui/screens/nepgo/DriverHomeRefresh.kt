package com.telriRen.gov.np.ui.screens.nepgo

/** Refreshes the session's profile for the driver home tab. */
internal suspend fun refreshDriverHomeSession(session: NepGoSession) {
    // Nothing is caught here, so refreshMe failures reach the caller.
    session.refreshMe()
}
