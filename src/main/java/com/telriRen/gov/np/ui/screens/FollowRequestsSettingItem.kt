/*
 * Renders the follow requests row, whose subtitle and trailing badge follow
 * Connections.requestCount; tapping it opens the people screen on its Requests tab.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.l10n

@Composable
fun LazyItemScope.FollowRequestsSettingItem(router: Router) {
    // The count is read once per composition, and both the subtitle and the badge below use this
    // one value.
    val reqCount = Connections.requestCount
    // A count of 0 gives the no-pending subtitle and no badge. A count of 3 gives "3 waiting for
    // you" and a trailing "3".
    SettingRow(Icons.Filled.PersonAdd, l10n("Follow requests"),
        if (reqCount == 0) l10n("No pending requests") else l10n("$reqCount waiting for you", "$reqCount प्रतीक्षा में"),
        trailing = if (reqCount > 0) "$reqCount" else null,
        onClick = { router.openPeople(PeopleTab.Requests) })
}
