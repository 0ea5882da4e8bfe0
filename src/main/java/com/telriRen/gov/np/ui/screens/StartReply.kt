/*
 * Focuses the reply field and shows the keyboard. runCatching swallows failures, such as a focus
 * requester that is not yet attached.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

private fun startReply(focus: FocusRequester, keyboard: SoftwareKeyboardController?) {
    runCatching { focus.requestFocus(); keyboard?.show() }
}
