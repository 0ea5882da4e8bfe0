package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The empty card for the current tab ([LoansEmpty]); its action starts creating a loan. */
@Composable
internal fun LazyItemScope.LoansListEmptyState(tab: MutableState<String>, creating: MutableState<Boolean>) {
    // The action only sets creating to true; whatever reads that flag shows creation.
    LoansEmpty(tab.value) { creating.value = true }
}
