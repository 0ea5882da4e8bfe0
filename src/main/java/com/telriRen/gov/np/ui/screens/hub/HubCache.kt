package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.HubApi

/**
 * Holds the hub's state outside the screen, so it outlives the screen itself.
 */
internal object HubCache {
    /**
     * Plain field, not snapshot state, so assigning it alone triggers no recomposition. Read it
     * through stateFor, which swaps in a fresh HubState when the stored userId differs.
     */
    var state: HubState = HubState()

    /** The hero payload last loaded. */
    var hero: HubApi.Hero? = null

    /**
     * Bumped to make the hub re-fetch. Plain snapshot state the hub observes directly.
     */
    var reloadTick by mutableIntStateOf(0)

    /**
     * True while the user is actively pull-refreshing.
     */
    var pulling by mutableStateOf(false)

    /**
     * Return the cached snapshot, but only if it belongs to [userId]. A mismatched snapshot
     * is dropped and a fresh one for [userId] returned in its place.
     */
    fun stateFor(userId: String): HubState =
        if (state.userId == userId) state else HubState().also { it.userId = userId; state = it }
}
