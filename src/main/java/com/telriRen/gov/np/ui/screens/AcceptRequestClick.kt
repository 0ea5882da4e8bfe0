package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Accepts [r]'s request in a coroutine launched on [scope]. */
internal fun AcceptRequestClick(scope: CoroutineScope, r: Api.FollowRequest) {
    scope.launch {
        AcceptRequestAndNotify(r)
    }
}
