package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections

/**
 * Accepts [r]'s request. On success, a notification says that they can now
 * message you.
 */
internal suspend fun AcceptRequestAndNotify(r: Api.FollowRequest) {
    if (Connections.accept(r.user_id)) {
        val who = r.display_name.ifBlank { "They" }
        Connections.notify("$who can now message you")
    }
}
