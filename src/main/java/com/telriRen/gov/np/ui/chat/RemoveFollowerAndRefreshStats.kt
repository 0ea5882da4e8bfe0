/*
 * Removes the thread's follower, then refetches the follow stats into the shared state.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections
import kotlinx.coroutines.CoroutineScope

private class RemoveFollowerAndRefreshStats(
    private val thread: String,
    private val statsState: MutableState<Api.FollowStats?>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // A false result leaves the stats untouched, and no refetch happens.
        if (!Connections.removeFollower(thread)) return
        // An exception from the fetch is caught and stored as null stats.
        statsState.value = runCatching { Api.followStats(thread) }.getOrNull()
    }
}
