package com.telriRen.gov.np

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.LangSync
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.WebLoginApproval
import com.telriRen.gov.np.core.WebLoginApprovalSheet
import com.telriRen.gov.np.call.IncomingCallNotifier
import com.telriRen.gov.np.mail.MailNotifier
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.push.BatteryPrompt
import com.telriRen.gov.np.push.DigiNPLMessagingService
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import com.telriRen.gov.np.ui.screens.jhalak.JhalakPip
import com.telriRen.gov.np.smsimport.SmsNotify
import com.telriRen.gov.np.ui.screens.HomeScreen
import com.telriRen.gov.np.ui.screens.OtpScreen
import com.telriRen.gov.np.ui.screens.PassphraseScreen
import com.telriRen.gov.np.ui.screens.SettingsScreen
import com.telriRen.gov.np.ui.screens.StatusScreen
import com.telriRen.gov.np.ui.screens.DigiNumberScreen
import com.telriRen.gov.np.ui.screens.DigiNumberAddScreen
import com.telriRen.gov.np.ui.screens.hub.HubScreen
import com.telriRen.gov.np.ui.screens.ProfileScreen
import com.telriRen.gov.np.ui.screens.SafetyScreen
import com.telriRen.gov.np.ui.screens.UnlockScreen
import com.telriRen.gov.np.ui.screens.AiScreen
import com.telriRen.gov.np.ui.screens.PeopleScreen
import com.telriRen.gov.np.ui.screens.PersonScreen
import com.telriRen.gov.np.ui.screens.NewChatScreen
import com.telriRen.gov.np.ui.notes.NotesListScreen
import com.telriRen.gov.np.ui.notes.PostSessionPrompt
import com.telriRen.gov.np.ui.screens.SnackbarHostCollector
import com.telriRen.gov.np.ui.notes.TodayScreen
import com.telriRen.gov.np.ui.screens.WelcomeScreen
import com.telriRen.gov.np.ui.screens.LinkedDevicesScreen
import com.telriRen.gov.np.ui.screens.Nc2Overlay
import com.telriRen.gov.np.ui.screens.RecoveryCodeScreen
import com.telriRen.gov.np.ui.screens.SecureSetupScreen
import com.telriRen.gov.np.ui.screens.LinkDeviceScreen
import com.telriRen.gov.np.ui.screens.SafetyNumberScreen
import com.telriRen.gov.np.ui.theme.DigiNPLTheme

/** Keeps the one Router (the app's place and session) while Android recreates the activity: rotation, resize, picture-in-picture. */
class RouterHolder : ViewModel() { var router: Router? = null }

/** The app's one activity: holds the Router and shows the composable for its screen. */
class MainActivity : FragmentActivity() {
    lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = ViewModelProvider(this)[RouterHolder::class.java].let { it.router ?: Router(applicationContext).also { r -> it.router = r } }
        com.telriRen.gov.np.browser.LinkRouter.router = router
        // Links in texts (a chat message's) open through LinkRouter: checked, in the app's browser or its own screen.
        setContent { DigiNPLTheme { CompositionLocalProvider(LocalUriHandler provides com.telriRen.gov.np.browser.InAppUriHandler(this), com.telriRen.gov.np.ui.components.LocalRouter provides router) { AppHost(router) } } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        if (savedInstanceState == null) openFrom(intent)      // a recreated activity keeps its place
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFrom(intent)
    }

    // Jhalak picture-in-picture: the watch and live screens read [JhalakPip.inPip]; a dismissed window
    // (it leaves PiP while the activity is stopped) closes what it showed.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        JhalakPip.inPip = isInPictureInPictureMode
        if (!isInPictureInPictureMode && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) JhalakPip.close?.invoke()
    }

    // Leaving the app (Home) while a Jhalak video plays keeps it on in a PiP window.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (JhalakPip.eligible) enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(JhalakPip.aspect).build())
    }

    /** A tapped notification: open what it names, once signed in and past the biometric lock. */
    private fun openFrom(i: Intent) {
        if (router.sessionToken.isEmpty() || router.screen == Screen.Unlock) {
            // Kept until then: UnlockScreen resumes the mail thread or loan; AppHost opens an inbound document on Hub.
            i.getStringExtra(MailNotifier.EXTRA_THREAD)?.let { router.activeMailThreadId = it.ifEmpty { null } }
            if (i.getStringExtra("initial_screen") == "loans") { router.activeLoanId = i.getStringExtra("loan_id"); router.loanAck = router.activeLoanId != null && i.getBooleanExtra("loan_ack", false) }
            com.telriRen.gov.np.ui.screens.office.OfficeInbound.fromIntent(this, i)?.let { router.pendingOfficeInbound = it }
            return
        }
        when (i.getStringExtra("initial_screen")) {
            "chat" -> i.getStringExtra("chat_id")?.let(router::openChat) ?: router.go(Screen.Home)
            "loans" -> router.openLoans(i.getStringExtra("loan_id"), i.getBooleanExtra("loan_ack", false))
            "notes" -> router.openNotes(i.getStringExtra("note_id"))
            "recorder" -> router.go(Screen.Recorder)
            // The ring's Answer: the call screen rings for the offer the notification holds.
            "call" -> IncomingCallNotifier.ringingOffer(i.getStringExtra(IncomingCallNotifier.EXTRA_CALL_ID))?.let { f ->
                val inner = f.optJSONObject("payload") ?: f
                router.acceptIncomingCall(f.optString("call_id"), i.getStringExtra(IncomingCallNotifier.EXTRA_PEER_ID).orEmpty(),
                    if (inner.optBoolean("video", false)) CallKind.Video else CallKind.Voice, IncomingCallNotifier.displayName(f), inner)
            }
        }
        i.getStringExtra(MailNotifier.EXTRA_THREAD)?.let { router.openMail(it.ifEmpty { null }) }
        // Jhalak: an upload's notice opens My uploads; a live notice opens that live session.
        i.getStringExtra("jhalak_open")?.let { JhalakNav.reset(JRoute.Mine); router.go(Screen.Jhalak) }
        i.getStringExtra("jhalak_live_id")?.let { JhalakNav.reset(JRoute.Live(it)); router.go(Screen.Jhalak) }
        // A tap on an SMS spends notification carries [SmsNotify.EXTRA_OPEN]: open the review.
        if (i.getStringExtra(SmsNotify.EXTRA_OPEN) != null) router.openSmsImport()
        // A link to the site opened from another app (a shared Jhalak video, live or clip) opens its screen.
        if (i.action == Intent.ACTION_VIEW) i.data?.let { com.telriRen.gov.np.browser.NativeLinks.route(this, router, it.toString()) }
        // A document sent from another app (VIEW or SEND) opens in the Office editor.
        com.telriRen.gov.np.ui.screens.office.OfficeInbound.fromIntent(this, i)?.let(router::openOfficeEditor)
    }
}

/** Shows the composable for [Router.screen] and the overlays over it. */
@Composable
fun AppHost(router: Router) {
    val ctx = LocalContext.current
    // With a session (restored at launch or just signed in): keep the live socket open and bring
    // the app language in line with the account's.
    LaunchedEffect(router.sessionToken) {
        if (router.sessionToken.isNotEmpty()) {
            Realtime.connect(router.userId, ctx)
            DigiNPLMessagingService.start(ctx)
            com.telriRen.gov.np.core.jhalak.JhalakUploads.reviveOnLaunch(ctx)
            com.telriRen.gov.np.call.IncomingCallSentinel.attach(router)
            Nc2.start(ctx, router.userId)
            runCatching { LangSync.reconcile(ctx) }
        }
    }
    // A document handed in while locked or signed out opens once the user reaches Hub.
    LaunchedEffect(router.screen) { if (router.screen == Screen.Hub) router.pendingOfficeInbound?.let { router.pendingOfficeInbound = null; router.openOfficeEditor(it) } }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (router.screen) {
            // Each part adds its screens here as it joins the build.
            Screen.Otp -> OtpScreen(router)
            Screen.Profile -> ProfileScreen(router)
            Screen.Passphrase -> PassphraseScreen(router)
            Screen.Safety -> SafetyScreen(router)
            Screen.Unlock -> UnlockScreen(router)
            Screen.Hub -> HubScreen(router)
            Screen.Ai -> AiScreen(router)
            Screen.People -> PeopleScreen(router)
            Screen.Person -> PersonScreen(router)
            Screen.NewChat -> NewChatScreen(router)
            Screen.Notes -> NotesListScreen(router)
            Screen.Today -> TodayScreen(router)
            Screen.Workspace -> com.telriRen.gov.np.workspace.WorkspaceHomeScreen(router)
            Screen.Loans -> com.telriRen.gov.np.workspace.LoansScreen(router)
            Screen.WorkspaceDoc -> com.telriRen.gov.np.workspace.DocEditorScreen(router)
            Screen.DigiBot -> com.telriRen.gov.np.workspace.DigiBotChatScreen(router)
            Screen.Map -> com.telriRen.gov.np.ui.screens.map.MapScreen(router)
            Screen.WebPane -> com.telriRen.gov.np.ui.screens.WebPaneScreen(router)
            Screen.Mail -> com.telriRen.gov.np.mail.ui.MailScreen(router)
            Screen.Settings -> SettingsScreen(router)
            Screen.Status -> StatusScreen(router)
            Screen.Home -> HomeScreen(router)
            Screen.Chat -> com.telriRen.gov.np.ui.screens.ChatScreen(router)
            Screen.Documents -> com.telriRen.gov.np.ui.screens.office.DocumentsScreen(router)
            Screen.OfficeEditor -> com.telriRen.gov.np.ui.screens.office.OfficeEditorScreen(router)
            Screen.Apps -> com.telriRen.gov.np.ui.screens.AppsScreen(router)
            Screen.Vault -> com.telriRen.gov.np.ui.screens.VaultScreen(router)
            Screen.DigiNumber -> DigiNumberScreen(router)
            Screen.DigiNumberAdd -> DigiNumberAddScreen(router)
            Screen.Bonga -> com.telriRen.gov.np.ui.screens.BongaScreen(router)
            Screen.SmsImport -> com.telriRen.gov.np.smsimport.SmsImportScreen(router)
            Screen.NoteEdit -> com.telriRen.gov.np.ui.notes.NoteEditorScreen(router)
            Screen.Calendar -> com.telriRen.gov.np.ui.screens.CalendarScreen(router)
            Screen.Meeting -> com.telriRen.gov.np.ui.screens.MeetingScreen(router)
            Screen.CallHistory -> com.telriRen.gov.np.ui.screens.CallHistoryScreen(router)
            Screen.Call -> com.telriRen.gov.np.ui.screens.CallScreen(router)
            Screen.LinkedDevices -> LinkedDevicesScreen(router)
            Screen.RecoveryCode -> RecoveryCodeScreen(router)
            Screen.Jhalak -> com.telriRen.gov.np.ui.screens.jhalak.JhalakScreen(router)
            Screen.SecureSetup -> SecureSetupScreen(router)
            Screen.LinkDevice -> LinkDeviceScreen(router)
            Screen.SafetyNumber -> SafetyNumberScreen(router)
            Screen.Recorder -> com.telriRen.gov.np.ui.notes.RecorderScreen(router)
            Screen.Market -> com.telriRen.gov.np.ui.screens.MarketScreen(router)
            Screen.Scan -> com.telriRen.gov.np.ui.screens.ScanScreen(router)
            else -> WelcomeScreen(router)
        }
        BatteryPrompt(router)
        Nc2Overlay(router)
        // Text staged to be sent in a chat (a note's Share, Send in DigiNepal chat): pick a contact, confirm, send.
        com.telriRen.gov.np.browser.ShareToChatSheet(router)
        PostSessionPrompt(router, Modifier.align(Alignment.BottomCenter))
        // Short notices (Connections.notify: copied, forwarded, report and block results…) show in a snackbar.
        val notices = remember { SnackbarHostState() }
        LaunchedEffect(notices) { Connections.messages.collect(SnackbarHostCollector(notices)) }
        SnackbarHost(notices, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        // The socket thread sets the request; it is read on the main thread, where the sheet is built.
        val approval by WebLoginApproval.current.collectAsState(Dispatchers.Main)
        approval?.let { WebLoginApprovalSheet(Api.baseUrl(), router.sessionToken, it, WebLoginApproval::dismiss) }
    }
}
