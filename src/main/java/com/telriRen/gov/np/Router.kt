package com.telriRen.gov.np

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.BiometricVault
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.E2E
import com.telriRen.gov.np.core.OfficeTarget
import com.telriRen.gov.np.core.SessionSecret
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.push.DigiNPLMessagingService
import org.json.JSONObject

/** App-wide navigation + session. */
class Router(private val appContext: Context? = null) {
    private var screenState by mutableStateOf(Screen.Welcome)
    // Every screen change goes through onTransition before it is applied.
    var screen: Screen
        get() = screenState
        set(value) {
            val old = screenState
            // onTransition runs before screenState changes, so inside it `screen` still reads the
            // old value. Setting the same screen again skips it.
            if (old != value) onTransition(old, value)
            screenState = value
        }
    // Note deep-links / return stack. activeNoteId drives the editor route;
    // notesReturn remembers where to go back to when leaving Notes.
    var activeNoteId by mutableStateOf<String?>(null)
    var notesReturn by mutableStateOf(Screen.Home)

    // ── Post-session backup ───────────────────────────────────────────
    // Offered after a call or meeting that lasted at least 20 seconds.
    var postSession by mutableStateOf<PostSessionOffer?>(null)
    var noteSeed: PostSessionOffer? = null
    private var sessionStartMs = 0L
    private var sessionTitle = ""

    var activeMailThreadId by mutableStateOf<String?>(null)
    var activeWorkspaceDocId by mutableStateOf<String?>(null)
    var workspaceReturn by mutableStateOf(Screen.Home)   // where Workspace was opened from (back target)
    var digiBotReturn by mutableStateOf(Screen.Home)
    var activeLoanId by mutableStateOf<String?>(null)     // open Loans detail
    var loanAck by mutableStateOf(false)                  // one-shot acknowledge flag for the opened loan
    var loansReturn by mutableStateOf(Screen.Home)        // where Loans was opened from (back target)
    var digiNumberReturn by mutableStateOf(Screen.Home)
    var digiNumberPrefill by mutableStateOf<String?>(null)
    var smsImportReturn by mutableStateOf(Screen.Home)
    var documentsReturn by mutableStateOf<Screen>(Screen.Apps)     // back target for the Documents hub
    var officeTarget by mutableStateOf<OfficeTarget?>(null)        // doc opened in the Office pane
    // Inbound document waiting to be opened.
    var pendingOfficeInbound by mutableStateOf<OfficeTarget?>(null)
    var appsReturn by mutableStateOf(Screen.Home)       // remember where apps were opened from
    var mapReturn by mutableStateOf(Screen.Hub)         // the map's back target
    // Back target of the web pane.
    var webPaneReturn by mutableStateOf(Screen.Apps)

    // identity
    var phoneNumber by mutableStateOf("")
    var userId by mutableStateOf("")
    var sessionToken by mutableStateOf("")
    var displayName by mutableStateOf("")

    // open conversation
    var activeChatId by mutableStateOf("")     // routeId of the open chat
    var activeMeetingCode by mutableStateOf("")

    var activePersonId by mutableStateOf("")   // person shown in the person detail
    var personReturn by mutableStateOf(Screen.Home)       // where a person was opened from (back target)
    var peopleTab by mutableStateOf(PeopleTab.Find)       // which People tab opens next
    var activeWebPaneUrl by mutableStateOf("")     // URL shown in the in-app web pane
    var activeWebPaneTitle by mutableStateOf("")
    var activeCallPeerId by mutableStateOf("")     // call peer routeId
    var activeCallPeerName by mutableStateOf("")
    var activeCallKind by mutableStateOf(CallKind.Voice)
    var activeIncomingCallId by mutableStateOf("") // non-empty when ACCEPTING a ring
    var pendingRemoteOffer: JSONObject? = null

    fun go(s: Screen) { screen = s }
    /** Open the person detail for a user. */
    fun openPerson(userId: String) {
        // Reopening Person from Person keeps the original back target and does not loop to itself.
        if (screen != Screen.Person) personReturn = screen
        activePersonId = userId
        screen = Screen.Person
    }

    /** Open the People app on a specific tab. */
    fun openPeople(tab: PeopleTab) { peopleTab = tab; screen = Screen.People }

    /** Open a conversation by routeId. DigiBot routes to its own screen instead of a chat thread. */
    fun openChat(routeId: String) {
        // This route id opens the DigiBot screen and never sets activeChatId.
        if (routeId == "bot.digibot") { openDigiBot(); return }
        activeChatId = routeId; screen = Screen.Chat
    }

    fun endCall() {
        // After a call, an open chat takes priority over Home.
        val next = if (activeChatId.isEmpty()) Screen.Home else Screen.Chat
        activeCallPeerId = ""; activeCallPeerName = ""; activeIncomingCallId = ""
        screen = next
    }

    // ── Session bootstrap ──
    init {
        // Restore a persisted session; jump straight to biometric Unlock when gating is on.
        appContext?.getSharedPreferences("diginpl", Context.MODE_PRIVATE)?.let { prefs ->
            userId = prefs.getString("userId", "") ?: ""
            // The secure store wins. The plain prefs token is only a fallback when SessionSecret
            // has nothing stored.
            val legacyTok = prefs.getString("sessionToken", "") ?: ""
            sessionToken = SessionSecret.read(appContext) ?: legacyTok
            // The plain copy is removed only after the token is written to the secure store, so a
            // failed write never loses the session.
            if (legacyTok.isNotEmpty() && SessionSecret.write(appContext, sessionToken)) {
                prefs.edit().remove("sessionToken").apply()
            }
            phoneNumber = prefs.getString("phoneNumber", "") ?: ""
            displayName = prefs.getString("displayName", "") ?: ""
            // Api gets null, not an empty string, when there is no token.
            Api.sessionToken = sessionToken.ifEmpty { null }
            if (userId.isNotEmpty()) {
                // Unlock needs both biometric gating and a stored token. Otherwise a known user
                // goes straight to Hub.
                screen = if (BiometricVault.isEnabled(appContext) && BiometricVault.hasStoredToken(appContext)) Screen.Unlock
                else Screen.Hub
            }
        }
        // Session expired server-side: drop local state and return to sign-in.
        Api.onSessionExpired = {
            Handler(Looper.getMainLooper()).post { clearSession() }
        }
    }

    fun persistSession() {
        Api.sessionToken = sessionToken.ifEmpty { null }
        appContext?.let {
            val secured = SessionSecret.write(it, sessionToken)
            it.getSharedPreferences("diginpl", Context.MODE_PRIVATE).edit()
                .putString("userId", userId)
                .apply {
                    // If the secure write failed, the token stays in plain prefs so the next
                    // launch can still restore it.
                    if (secured) remove("sessionToken") else putString("sessionToken", sessionToken)
                }
                .putString("phoneNumber", phoneNumber)
                .putString("displayName", displayName)
                .apply()
        }
    }

    fun clearSession() {
        appContext?.let { DigiNPLMessagingService.unregister(it); E2E.clearLocalIdentity(it) }
        Connections.reset(); Nc2.stop(); com.telriRen.gov.np.core.Realtime.disconnect()
        NotesRepo.onSignOut(); MailRepo.onSignOut(appContext)
        activeMailThreadId = null
        officeTarget = null; pendingOfficeInbound = null; postSession = null; sessionStartMs = 0
        userId = ""; sessionToken = ""; displayName = ""
        Api.sessionToken = null
        // This clears every key in the "diginpl" prefs file, not only the session keys.
        appContext?.getSharedPreferences("diginpl", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        appContext?.let { SessionSecret.clear(it) }
        screen = Screen.Welcome
    }

    // Called on every screen change; tracks back targets and call/meeting sessions.
    private fun onTransition(from: Screen, to: Screen) {
        // Only Home and Hub are recorded. Opening Apps from anywhere else keeps the last one.
        if (to == Screen.Apps && from in setOf(Screen.Home, Screen.Hub)) appsReturn = from
        // Coming back from the web pane keeps the map's earlier back target, so Map → WebPane →
        // Map still returns to the first origin.
        if (to == Screen.Map && from != Screen.WebPane) mapReturn = from
        val inSession = setOf(Screen.Call, Screen.Meeting)
        // Moving between Call and Meeting counts as one session, so the timer keeps its first
        // start.
        if (to in inSession && from !in inSession) {
            sessionStartMs = System.currentTimeMillis()
            sessionTitle = if (to == Screen.Call) (if (activeCallPeerName.isBlank()) "Call" else activeCallPeerName)
                           else "Meeting $activeMeetingCode".trim()
            postSession = null
        } else if (from in inSession && to !in inSession && sessionStartMs > 0) {
            val now = System.currentTimeMillis()
            // 20_000 ms is 20 s. A start at 1000 and an end at 21000 is exactly 20 s and still
            // gets an offer.
            if (now - sessionStartMs >= 20_000) {
                postSession = PostSessionOffer(if (from == Screen.Call) "call" else "meeting", sessionTitle, sessionStartMs, now)
            }
            sessionStartMs = 0
        }
    }

    fun openNotes(noteId: String? = null) {
        // Moving inside the Notes family keeps the return target from when Notes was first
        // entered.
        if (screen !in setOf(Screen.Notes, Screen.NoteEdit, Screen.Today, Screen.Recorder)) notesReturn = screen
        if (noteId != null) { if (screen != Screen.NoteEdit) noteEditReturn = screen; activeNoteId = noteId; screen = Screen.NoteEdit } else screen = Screen.Notes
    }
    /** Open a note in the editor; null or "" starts a new note. */
    fun openNote(noteId: String?) {
        if (screen != Screen.NoteEdit) noteEditReturn = screen
        activeNoteId = noteId ?: ""; screen = Screen.NoteEdit
    }
    // The screen the note editor was opened from.
    private var noteEditReturn = Screen.Notes
    /** Leave the note editor or the recorder: a note opened from the list goes back to it, else to notesReturn. */
    fun back() { screen = if (screen == Screen.NoteEdit && noteEditReturn == Screen.Notes) Screen.Notes else notesReturn }

    /** Open Mail, optionally jumping straight to a thread. */
    fun openMail(threadId: String? = null) {
        // A null threadId keeps the last opened thread.
        if (threadId != null) activeMailThreadId = threadId
        screen = Screen.Mail
    }

    fun openWorkspace(docId: String? = null) {
        // DigiBot is listed here, so going back from DigiBot into Workspace does not make DigiBot
        // the back target.
        if (screen !in setOf(Screen.Workspace, Screen.WorkspaceDoc, Screen.DigiBot)) workspaceReturn = screen
        if (docId != null) { activeWorkspaceDocId = docId; screen = Screen.WorkspaceDoc } else screen = Screen.Workspace
    }

    fun openDigiBot() {
        // DigiBot opened from a document returns to the Workspace list, not the document.
        if (screen != Screen.DigiBot) digiBotReturn = if (screen == Screen.WorkspaceDoc) Screen.Workspace else screen
        screen = Screen.DigiBot
    }

    /** Open the Loans app, optionally straight to a loan; `ack` only applies when a loan is given. */
    fun openLoans(loanId: String? = null, ack: Boolean = false) {
        if (screen != Screen.Loans) loansReturn = screen
        activeLoanId = loanId
        // loanAck is false whenever no loan is given, even if ack is true.
        loanAck = ack && loanId != null
        screen = Screen.Loans
    }
    fun openDigiNumber() {
        if (screen != Screen.DigiNumber && screen != Screen.DigiNumberAdd) digiNumberReturn = screen
        screen = Screen.DigiNumber
    }
    fun openDigiNumberAdd(prefill: String? = null) {
        if (screen != Screen.DigiNumber && screen != Screen.DigiNumberAdd) digiNumberReturn = screen
        // A null prefill keeps any earlier prefill.
        if (prefill != null) digiNumberPrefill = prefill
        screen = Screen.DigiNumberAdd
    }
    fun openSmsImport() {
        if (screen != Screen.SmsImport) smsImportReturn = screen
        screen = Screen.SmsImport
    }
    fun openDocuments() {
        if (screen != Screen.Documents && screen != Screen.OfficeEditor) documentsReturn = screen
        screen = Screen.Documents
    }
    fun openOfficeEditor(target: OfficeTarget) {
        if (screen != Screen.Documents && screen != Screen.OfficeEditor) documentsReturn = screen
        officeTarget = target
        screen = Screen.OfficeEditor
    }
    /** Open a vault file in the Office editor; [tab] is the Documents tab to come back to. */
    fun openVault(fileId: String, name: String, tab: Int = com.telriRen.gov.np.ui.screens.office.DocumentsCache.tab) {
        com.telriRen.gov.np.ui.screens.office.DocumentsCache.tab = tab
        openOfficeEditor(OfficeTarget("vault", fileId, name))
    }
    /** Open a DigiNepal Docs file in the Office editor; [tab] is the Documents tab to come back to. */
    fun openOffice(officeId: String, name: String, tab: Int = com.telriRen.gov.np.ui.screens.office.DocumentsCache.tab, `protected`: Boolean = false) {
        com.telriRen.gov.np.ui.screens.office.DocumentsCache.tab = tab
        openOfficeEditor(OfficeTarget("office", officeId, name, `protected`))
    }
    fun openWebPane(url: String, title: String) {
        if (screen != Screen.WebPane) webPaneReturn = screen
        activeWebPaneUrl = url; activeWebPaneTitle = title; screen = Screen.WebPane
    }
    fun openMeeting(code: String) { activeMeetingCode = code; screen = Screen.Meeting }
    fun openCall(peerRouteId: String, kind: CallKind, displayName: String) {
        activeCallPeerId = peerRouteId; activeCallPeerName = displayName; activeCallKind = kind
        // Clearing the incoming id marks this as an outgoing call.
        activeIncomingCallId = ""; screen = Screen.Call
    }

    /** Accept an incoming ring. */
    fun acceptIncomingCall(callId: String, peerRouteId: String, kind: CallKind, displayName: String, remoteOffer: JSONObject? = null) {
        activeCallPeerId = peerRouteId; activeCallPeerName = displayName; activeCallKind = kind
        activeIncomingCallId = callId; pendingRemoteOffer = remoteOffer
        screen = Screen.Call
    }
}
