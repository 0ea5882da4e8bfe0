/*
 * Builds the hub's scrolling list on the caller's list state: a hero, a header that toggles
 * dashboard editing, the dashboard entries, then a bottom spacer. The header and the dashboard
 * share the editing flag through editingState, and leaving edit mode from either of them saves
 * HubLayout with ctx.
 */
package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.HubApi

// Pull-to-refresh content: hero, dashboard header, dashboard cards and footer.
@Composable
internal fun HubScreenBoxContent(
    listState: androidx.compose.foundation.lazy.LazyListState,
    router: Router,
    heroHeight: Dp,
    searchFocus: androidx.compose.ui.focus.FocusRequester,
    heroState: androidx.compose.runtime.MutableState<HubApi.Hero?>,
    editingState: androidx.compose.runtime.MutableState<Boolean>,
    ctx: android.content.Context
) {
    androidx.compose.foundation.lazy.LazyColumn(
        androidx.compose.ui.Modifier.fillMaxSize(),
        listState
    ) {
        item(key = "hero") { Hero(router, heroState.value, heroHeight, searchFocus) }
        item(key = "dash-head") {
            DashboardHeader(
                editingState.value
            ) {
                // The flag is flipped first and the new value is tested, so a save happens only
                // when editing was just switched off.
                editingState.value = !editingState.value
                if (!editingState.value)
                    HubLayout.save(ctx)
            }
        }
        hubDashboard(router, editingState.value) {
            // Unlike the header's toggle, this callback always ends editing and saves.
            editingState.value = false
            HubLayout.save(ctx)
        }
        item(key = "foot") { Spacer(androidx.compose.ui.Modifier.height(24.dp)) }
    }
}
