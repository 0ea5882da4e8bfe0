package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router

internal class HomeScreenContactsItem(
    private val router: Router,
) : @Composable LazyItemScope.() -> Unit {

  @Composable
  override operator fun invoke(item: LazyItemScope) {
    run {
      // Tapping the empty state opens People on the Find tab.
      ContactsEmptyState { router.openPeople(PeopleTab.Find) }
    }
  }
}
