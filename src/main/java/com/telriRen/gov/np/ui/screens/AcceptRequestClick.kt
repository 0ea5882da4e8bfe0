/*
 * Starts request acceptance from click handlers without suspending the caller. The function
 * accepts a follow request through AcceptRequestAndNotify. The class is a no-argument callback
 * that accepts a chat request row's thread.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Accepts [r]'s request in a coroutine launched on [scope]. */
internal fun AcceptRequestClick(scope: CoroutineScope, r: Api.FollowRequest) {
    scope.launch {
        AcceptRequestAndNotify(r)
    }
}

class AcceptRequestClick(
    private val scope: CoroutineScope,
    private val row: ChatSafety.RequestRow
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val s = ChatSafety.acceptRequest(row.thread)
            // A null result posts no notification; otherwise the returned text is shown as is.
            if (s != null) Connections.notify(s)
        }
    }
}
