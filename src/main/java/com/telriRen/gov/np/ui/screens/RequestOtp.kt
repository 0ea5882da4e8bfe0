/*
 * Asks the server to send a fresh one-time code to the router's stored phone number, clearing the
 * typed code and any error first.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n

internal suspend fun requestOtp(
    router: Router,
    codeFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    code: MutableState<String>,
    errorMsg: MutableState<String?>,
    resendSeconds: MutableState<Int>,
) {
    code.value = ""
    errorMsg.value = null
    try {
        val start = Api.startOtp(router.phoneNumber)
        // The server's expires_in value restarts the resend countdown.
        resendSeconds.value = start.expires_in
        codeFocus.requestFocus()
        keyboard?.show()
    } catch (e: Throwable) {
        // On any failure, the countdown is left unchanged.
        errorMsg.value = l10n("Couldn't reach the server.")
    }
}
