package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections

/**
 * Accepts [id]'s request and, on success, reloads the follow stats, falling
 * back to [st] if the reload fails.
 */
internal suspend fun AcceptFollowAndRefresh(id: String, st: Api.FollowStats, stats: MutableState<Api.FollowStats>) {
    if (!Connections.accept(id)) return
    stats.value = runCatching { Api.followStats(id) }.getOrElse { st }
}
