package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

// Scrolls the list back to the top, then focuses the search field.
internal suspend fun focusSearchAfterScroll(listState: LazyListState, searchFocus: FocusRequester) {
    listState.animateScrollToItem(0)
    // Runs only after the scroll ends; a failed focus request is swallowed.
    runCatching { searchFocus.requestFocus() }
}
