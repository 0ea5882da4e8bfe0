package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi

/**
 * One refresh of the signed-in account, isolated so the screen references
 * this named loader class instead of an inline `suspend { ... }` block.
 *
 * [session] is passed in explicitly. Returns the fresh [NepGoApi.Me]; failures
 * propagate to the caller.
 */
internal class RefreshMeLoader(
    private val session: NepGoSession,
) {
    /**
     * Unlike ActiveTripLoader, nothing is caught here, so a failed refresh fails the combined
     * load.
     */
    suspend fun load(): NepGoApi.Me = session.refreshMe() ?: error(session.meErr ?: "Couldn't load your NepGo profile.")
}
