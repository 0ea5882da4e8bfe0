/*
 * Fills the home list's contacts slot with an empty-state view whose action opens the people
 * screen on its Find tab.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router

@Composable
internal fun LazyItemScope.HomeScreenContactsItem(router: Router) {
    run {
      ContactsEmptyState { router.openPeople(PeopleTab.Find) }
    }
}
