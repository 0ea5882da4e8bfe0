package com.telriRen.gov.np.mail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The mail state of the signed-in user. */
object MailRepo {
    var account by mutableStateOf<MailAccount?>(null)

    /** True while a mail screen is on top; with the foreground thread/mailbox it lets
     *  [MailNotifier] skip a notification for mail the user is already looking at. */
    var mailVisible by mutableStateOf(false)
    var foregroundThreadId by mutableStateOf<String?>(null)
    var foregroundThreadAliases by mutableStateOf<Set<String>>(emptySet())
    var foregroundMailbox by mutableStateOf<Mailbox?>(null)

    @Volatile
    private var appContext: Context? = null

    /** Bind the mail state to the app once the session is up (push start). */
    fun attach(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /** Drop the account on sign-out. */
    fun onSignOut(ctx: Context?) {
        account = null
        mailVisible = false
        foregroundThreadId = null
        foregroundThreadAliases = emptySet()
        foregroundMailbox = null
    }
}
