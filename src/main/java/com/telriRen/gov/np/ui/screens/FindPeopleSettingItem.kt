/*
 * Renders a settings row that opens the people screen on its Find tab through the router; the
 * title and subtitle go through l10n.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.l10n

@Composable
fun LazyItemScope.FindPeopleSettingItem(router: Router) {
    // The PeopleTab argument picks which tab opens, so this row shares the people screen with the
    // followers and requests rows.
    SettingRow(Icons.Filled.PersonSearch, l10n("Find people"), l10n("Search by name and send a follow request"), onClick = { router.openPeople(PeopleTab.Find) })
}
