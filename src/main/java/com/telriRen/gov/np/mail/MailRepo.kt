package com.telriRen.gov.np.mail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The mail state of the signed-in user. */
object MailRepo {
    var account by mutableStateOf<MailAccount?>(null)
    var mailboxes by mutableStateOf<List<Mailbox>>(emptyList())
    var signatures by mutableStateOf<List<MailSignature>>(emptyList())
    /** The mailbox whose list is on screen, if any; its new mail is not notified. */
    var foregroundMailbox by mutableStateOf<Mailbox?>(null)
    /** The thread open in the reader, if any, and its other ids; their new mail is not notified. */
    var foregroundThreadId by mutableStateOf<String?>(null)
    var foregroundThreadAliases by mutableStateOf<Set<String>>(emptySet())
    private var countsAtMs = 0L
    /** Bumped by [bumpLocal] after a local change (send, move, delete…), so open lists reload. */
    var localVersion by mutableIntStateOf(0)
        private set

    /** A local change happened: open lists reload and the next [refreshCounts] is not held back. */
    fun bumpLocal() {
        localVersion++
        countsAtMs = 0L
    }

    /** The server answered `not_activated`: show the account as not activated. */
    fun markNotActivated() {
        account = account?.copy(activated = false)
    }

    /** Unread mail for the top bar's badge: the inbox's unread count once mail is activated. */
    fun getBadgeCount(): Int =
        if (account?.activated == true) mailboxes.firstOrNull { it.matches("inbox") }?.unread ?: 0 else 0

    /** Reload the account and the mailbox counts; without [force], at most every 30 s. */
    suspend fun refreshCounts(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - countsAtMs < 30_000) return
        countsAtMs = now
        val acc = runCatching { MailApi.me() }.getOrNull() ?: return
        account = acc
        if (acc.activated) runCatching { MailApi.mailboxes() }.onSuccess { mailboxes = it }
    }

    /** True while a mail screen is on top; with the foreground thread/mailbox it lets
     *  [MailNotifier] skip a notification for mail the user is already looking at. */
    var mailVisible by mutableStateOf(false)

    @Volatile
    private var appContext: Context? = null

    /** Bind the mail state to the app once the session is up (push start). */
    fun attach(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /** Load the account from the server (or the mock). */
    suspend fun loadAccount(): MailAccount = MailApi.me().also { account = it }

    /** Reload the mailbox list with its counts. */
    suspend fun refreshMailboxes() {
        mailboxes = MailApi.mailboxes()
    }

    /** Reload the signatures. */
    suspend fun loadSignatures(): List<MailSignature> = MailApi.signatures().also { signatures = it }

    /** Drop the account on sign-out. */
    fun onSignOut(ctx: Context?) {
        account = null
        mailboxes = emptyList()
        signatures = emptyList()
        countsAtMs = 0L
        MailApi.resetForSignOut()
        mailVisible = false
        foregroundThreadId = null
        foregroundThreadAliases = emptySet()
        foregroundMailbox = null
    }
}
