package com.telriRen.gov.np.mail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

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
        MailPrefs.init(ctx)
        MailOutbox.start(ctx)
    }

    /** Load the account from the server (or the mock). */
    suspend fun loadAccount(): MailAccount = MailApi.me().also { account = it }

    /** Reload the mailbox list with its counts. */
    suspend fun refreshMailboxes() {
        mailboxes = MailApi.mailboxes()
    }

    /** Reload the signatures. */
    suspend fun loadSignatures(): List<MailSignature> = MailApi.signatures().also { signatures = it }


    /** True while mail runs on the demo mailbox ([MailMock]). */
    val usingMock: Boolean get() = MailApi.usingMock

    /** Claim the mail address; the account then reads activated. */
    suspend fun activate(): MailAccount = MailApi.activate().also { account = it }

    /** The mailbox was deleted: show the account as not activated and drop its folders. */
    fun markDeactivated() {
        account = account?.copy(activated = false, address = null)
        mailboxes = emptyList()
        bumpLocal()
    }

    /** Delete the own mailbox; the server wants the address typed back as confirmation. */
    suspend fun deactivateSelf() {
        MailApi.deactivate(account?.address.orEmpty())
        markDeactivated()
    }

    /** Pull the server-side settings into [MailPrefs]. */
    suspend fun syncPreferences() {
        val p = MailApi.preferences()
        MailPrefs.updatePreviews(p.pushPreviews)
        ImageMode.entries.firstOrNull { it.name.equals(p.remoteImages, true) }?.let { MailPrefs.updateImageMode(it) }
    }

    /** Send the local settings to the server (fire and forget). */
    fun pushPreferences() {
        val p = MailServerPrefs(MailPrefs.previews, MailPrefs.imageMode.name.lowercase())
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { runCatching { MailApi.putPreferences(p) } }
    }

    /** Save the vacation responder (the body, with its notice, is [com.telriRen.gov.np.mail.ui.saveVacation]). */
    suspend fun saveVacation(v: MailVacation) =
        com.telriRen.gov.np.mail.ui.saveVacation(v, androidx.compose.runtime.mutableStateOf(true))

    /** Save [text] as the default signature (the body is [com.telriRen.gov.np.mail.ui.saveSignature]). */
    suspend fun saveSignature(text: String) =
        com.telriRen.gov.np.mail.ui.saveSignature(androidx.compose.runtime.mutableStateOf(text), androidx.compose.runtime.mutableStateOf(true))

    // ── One-thread actions: each calls MailApi and bumps the local state ─────────
    suspend fun getThreadDetail(id: String, images: Boolean): MailThreadDetail = MailApi.thread(id, images)
    suspend fun markRead(threadId: String) { MailApi.action(listOf(threadId), "read"); bumpLocal() }
    suspend fun markThreadUnread(threadId: String) { MailApi.action(listOf(threadId), "unread"); bumpLocal() }
    suspend fun setFlagged(threadId: String, flagged: Boolean) { MailApi.action(listOf(threadId), if (flagged) "flag" else "unflag"); bumpLocal() }
    suspend fun archiveThread(threadId: String) { MailApi.action(listOf(threadId), "archive"); bumpLocal() }
    suspend fun trashThread(threadId: String) { MailApi.action(listOf(threadId), "trash"); bumpLocal() }
    suspend fun untrashThread(threadId: String) { MailApi.action(listOf(threadId), "inbox"); bumpLocal() }
    suspend fun deleteThreadForever(threadId: String) { MailApi.action(listOf(threadId), "delete"); bumpLocal() }
    suspend fun snoozeThread(threadId: String, untilMs: Long) { MailApi.snooze(threadId, untilMs); bumpLocal() }
    suspend fun moveThreadToFolder(threadId: String, mailboxId: String) { MailApi.action(listOf(threadId), "move", mailboxId); bumpLocal() }
    suspend fun addLabelToThread(threadId: String, labelId: String) { MailApi.action(listOf(threadId), "label_add", labelId); bumpLocal() }
    /** Read later = snoozed until tomorrow morning (when [on]), else unsnoozed. */
    suspend fun setReadLater(threadId: String, on: Boolean) {
        if (on) MailApi.snooze(threadId, com.telriRen.gov.np.mail.ui.snoozeOptions().first().atMs) else MailApi.unsnooze(threadId)
        bumpLocal()
    }
    /** Report the thread as spam; [emailId] is the message reported, when known. */
    suspend fun reportThreadSpam(threadId: String, emailId: String?) {
        MailApi.action(listOf(threadId), "spam", null, listOfNotNull(emailId?.takeIf { it != threadId }))
        bumpLocal()
    }
    /** Always (or no longer) load remote images from [email]. */
    suspend fun setAlwaysTrust(email: String, on: Boolean) {
        if (on) MailPrefs.trust(email) else MailPrefs.untrust(email)
        MailApi.allowSenderImages(email, on)
    }


    /** Drop the account on sign-out. */
    fun onSignOut(ctx: Context?) {
        account = null
        mailboxes = emptyList()
        signatures = emptyList()
        countsAtMs = 0L
        MailApi.resetForSignOut()
        MailPrefs.clearAll()
        MailOutbox.clear(ctx)
        MailMock.reset()
        com.telriRen.gov.np.mail.ui.MailNav.reset()
        ctx?.let { MailNotifier.cancelAll(it) }
        mailVisible = false
        foregroundThreadId = null
        foregroundThreadAliases = emptySet()
        foregroundMailbox = null
    }
}
