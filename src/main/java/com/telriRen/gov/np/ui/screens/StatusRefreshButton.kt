/*
 * Draws a refresh icon button. Each tap launches refresh on the caller's coroutine scope and hands
 * it all the screen's shared state: recommendation flag, tab, lookup maps, post list, cursor,
 * onboarding flag and error message.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.components.IconBtn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StatusRefreshButton(
    scope: CoroutineScope,
    recsOn: MutableState<Boolean>,
    tab: MutableState<String>,
    recOf: SnapshotStateMap<String, RecsApi.Rec>,
    handleOf: SnapshotStateMap<String, String>,
    posts: MutableState<List<Api.StatusPost>?>,
    cursor: MutableState<String?>,
    needsOnboarding: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
) {
    IconBtn(Icons.Filled.Refresh) {
        // The launch returns at once, so the tap handler does not wait for the refresh, and each
        // tap starts a separate coroutine.
        scope.launch { refresh(recsOn, tab, recOf, handleOf, posts, cursor, needsOnboarding, errorMsg) }
    }
}
