/*
 * Checks the typed one-time code for the router's stored phone number. On success it saves the
 * session on the router, optionally copies it into the biometric vault, opens the realtime
 * connection, and routes to Passphrase if a user record exists or to Profile otherwise. Server
 * rejections show a message for each status and clear the code for retyping, while other failures
 * show a connection error. The inflight flag stays true for the whole attempt.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.BiometricVault
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.l10n

internal suspend fun verifyOtpCode(
    router: Router,
    context: Context,
    codeFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    inflight: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    code: MutableState<String>,
) {
    inflight.value = true
    errorMsg.value = null
    try {
        val result = Api.verifyOtp(router.phoneNumber, code.value)
        // The session is persisted before the vault, realtime and profile steps, so if one of
        // those fails, the session is still saved.
        router.apply {
            sessionToken = result.session_token
            userId = result.user_id
            persistSession()
        }
        // Best-effort: a failure to save the session token to the biometric
        // vault doesn't block sign-in.
        if (BiometricVault.capability(context) == BiometricVault.Capability.Available) {
            runCatching { BiometricVault.save(context, result.session_token) }
        }
        Realtime.connect(result.user_id)
        // Any failure looking up the profile counts as "no profile", which
        // routes to the Profile screen.
        val existing = runCatching { Api.userGet(result.user_id) }.getOrNull()
        router.go(if (existing != null) Screen.Passphrase else Screen.Profile)
    } catch (e: Api.HttpError) {
        // Only HTTP errors clear the code and refocus the field. Unlisted statuses show the raw
        // number, so a 500 gives "Couldn't verify (HTTP 500)."
        errorMsg.value = when (e.code) {
            401 -> l10n("Code didn't match. Try again.")
            410 -> l10n("Code expired. Tap Resend.")
            429 -> l10n("Too many attempts. Tap Resend.")
            404 -> l10n("No code on file. Tap Resend.")
            else -> "Couldn't verify (HTTP ${e.code})."
        }
        code.value = ""
        codeFocus.requestFocus()
        keyboard?.show()
    } catch (e: Throwable) {
        errorMsg.value = l10n("Couldn't reach the server. Check your connection and try again.")
    } finally {
        inflight.value = false
    }
}
