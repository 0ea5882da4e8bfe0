/*
 * Saves the trimmed legal name through NepGoApi, puts the returned profile into the session, and
 * stores any failure's text in err.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.NepGoApi

private class IdentityFlowLegalNameSave(
    private val session: NepGoSession,
    private val name: MutableState<String>,
    private val err: MutableState<String?>,
    private val saving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val p = NepGoApi.updateProfile(NepGoApi.ProfileReq(name.value.trim()))
            session.me = session.me?.copy(profile = p)
            session.refreshMe()
            session.kycVersion++
        } catch (t: Throwable) {
            err.value = t.errText()
        }
        // Runs after both success and failure, because every throwable is caught above, so saving
        // is never left true.
        saving.value = false
    }
}
