package com.telriRen.gov.np.mail.ui

import androidx.compose.ui.focus.FocusRequester

// Request initial focus on the search field.
private suspend fun requestSearchFocus(focus: FocusRequester) {
    // Must run after this requester is attached to a focus modifier, or Compose throws.
    focus.requestFocus()
}
