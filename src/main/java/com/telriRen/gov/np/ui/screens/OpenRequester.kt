/*
 * Opens the requesting user's profile from a follow request through the router.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

/** Opens the requester's profile. */
internal fun OpenRequester(router: Router, r: Api.FollowRequest) {
    router.openPerson(r.user_id)
}
