package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Connections

/** Follow/unfollow, then let go of the busy lock. */
private suspend fun updateFollow(
    filled: Boolean,
    userId: String,
    busy: MutableState<Boolean>,
) {
    if (filled) Connections.follow(userId) else Connections.unfollow(userId)
    // Runs only if the call returns; a thrown error leaves busy set.
    busy.value = false
}
