package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.Api

/** (Re)loads the follow stats for [id], keeping the current ones if that fails. */
internal suspend fun RefreshFollowStats(id: String, stats: MutableState<Api.FollowStats>) {
    stats.value = runCatching { Api.followStats(id) }.getOrElse { stats.value }
}
