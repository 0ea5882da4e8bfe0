package com.telriRen.gov.np.mail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The mail state of the signed-in user. */
object MailRepo {
    var account by mutableStateOf<MailAccount?>(null)

    /** Drop the account on sign-out. */
    fun onSignOut(ctx: Context?) {
        account = null
    }
}
