/*
 * Draws the follow button for one search hit and routes its status changes back into the shared
 * results list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telriRen.gov.np.core.Api.PersonHit

@Composable internal fun RowScope.PersonRowContent(p: PersonHit, results: MutableState<List<PersonHit>>) {
    // Keyed on p, so a different hit gets its own fresh updater.
    val onStatus = remember(p) { ResultStatusUpdater(results, p) }
    FollowButton(p.user_id, p.display_name, p.status, p.follows_me, onStatus = onStatus)
}
