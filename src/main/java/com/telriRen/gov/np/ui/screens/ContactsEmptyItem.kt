package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router

/** The empty note whose call to action opens the Find tab. */
@Composable
internal fun LazyItemScope.ContactsEmptyItem(router: Router) {
    // The call to action switches to the People screen's Find tab.
    ContactsEmptyState { router.openPeople(PeopleTab.Find) }
}
