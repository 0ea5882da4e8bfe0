package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections

/**
 * Declines [id]'s request and, on success, sets the stats to [st] with
 * `requested_me` cleared.
 */
internal suspend fun DeclineFollowAndRefresh(id: String, st: Api.FollowStats, stats: MutableState<Api.FollowStats>) {
    if (Connections.decline(id)) stats.value = st.copy(requested_me = false)
}
