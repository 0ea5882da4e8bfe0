/*
 * Renders the followers row with a group icon and l10n text; tapping it opens the people screen on
 * its Followers tab through the router.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.l10n

@Composable
fun LazyItemScope.FollowersSettingItem(router: Router) {
    SettingRow(Icons.Filled.Group, l10n("Followers"), l10n("People who follow you · remove anyone"), onClick = { router.openPeople(PeopleTab.Followers) })
}
