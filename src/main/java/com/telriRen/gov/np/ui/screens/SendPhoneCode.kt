package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n

import kotlinx.coroutines.delay

internal suspend fun sendPhoneCode(
    router: Router,
    codeFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    sending: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    draft: MutableState<String>,
    resendSeconds: MutableState<Int>,
    stage: MutableState<Stage>,
) {
    sending.value = true
    errorMsg.value = null
    try {
        // The draft holds local digits only, and the +977 prefix is added here.
        val full = "+977" + draft.value
        val start = Api.startOtp(full)
        // The phone number is stored only after startOtp succeeds, so a failed send leaves the
        // router's previous number in place.
        router.phoneNumber = full
        resendSeconds.value = start.expires_in
        stage.value = Stage.Code
        // Give the field a frame to mount, then focus + raise keyboard.
        delay(250)
        codeFocus.requestFocus()
        keyboard?.show()
    } catch (e: Throwable) {
        // On failure the phone field stays on screen so the user can try again.
        errorMsg.value = l10n("Couldn't reach the server. Check your connection and try again.")
    } finally {
        // The sending flag resets on both success and failure.
        sending.value = false
    }
}
