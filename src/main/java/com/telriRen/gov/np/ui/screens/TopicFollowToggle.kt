package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telriRen.gov.np.core.RecsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Optimistic topic follow/unfollow toggle: flips the local state at once, sends the feedback
 * and restores the previous state if the request fails.
 */
internal class TopicFollowToggle(
    private val on: Boolean,
    private val followed: SnapshotStateMap<String, Boolean>,
    private val t: RecsApi.TopicSuggestion,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Computed from the captured on, not the map, so repeated calls on one instance always
        // send the same request.
        val next = !on
        followed[t.slug] = next
        scope.launch {
            // Any failure writes !next back.
            runCatching { RecsApi.feedback(if (next) "follow_topic" else "unfollow_topic", topic = t.slug) }
                .onFailure { followed[t.slug] = !next }
        }
    }
}
