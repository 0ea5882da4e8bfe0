/*
 * Sends the vacation settings to the server, then toasts whether the responder is now on or off,
 * or the error message, and always clears the busy flag.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailVacation

internal suspend fun saveVacation(vacation: MailVacation, vacBusy: MutableState<Boolean>) {
    try {
        MailApi.putVacation(vacation)
        MailNav.toast(if (vacation.enabled) "Vacation responder on" else "Vacation responder off")
    } catch (e: Throwable) {
        MailNav.toast(e.message ?: "Couldn't save.")
    }
    vacBusy.value = false
}
