/*
 * Holds the same eight state holders as StatusRefreshAction and forwards them to the same refresh
 * function, so both classes behave alike.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.RecsApi

internal class StatusRefreshEffect(
    private val recsOn: androidx.compose.runtime.MutableState<Boolean>,
    private val tab: androidx.compose.runtime.MutableState<String>,
    private val recOf: androidx.compose.runtime.snapshots.SnapshotStateMap<String, RecsApi.Rec>,
    private val handleOf: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val posts: androidx.compose.runtime.MutableState<List<Api.StatusPost>?>,
    private val cursor: androidx.compose.runtime.MutableState<String?>,
    private val needsOnboarding: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMsg: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * Passes every holder in constructor order. The argument order must match refresh's parameter
     * order, because several holders share a type and a swap would still compile.
     */
    suspend operator fun invoke() {
        refresh(recsOn, tab, recOf, handleOf, posts, cursor, needsOnboarding, errorMsg)
    }
}
