/*
 * Compose screens for end-to-end encrypted messaging. They cover first-time setup on the approving
 * phone, linking a new device by QR code, approving or denying a link from the approver, listing
 * and removing devices, replacing the recovery code, and comparing safety numbers with a contact,
 * plus an overlay for alarms and pending link requests. Every screen collects Nc2 StateFlows such
 * as status, linkRequest, alarms or peers, and picks what to draw from the phase and the approver
 * flag. Sensitive actions first call Nc2Auth.run with a cipher factory, then pass the
 * authenticated cipher to work launched in the screen's coroutine scope. Screen state sits in
 * remembered MutableState holders, and some holders are handed to top-level helpers so finished
 * coroutines can write results back.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.Nc2Keystore
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2Alarm
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow
import com.telriRen.gov.np.core.nc2app.Nc2LinkRequest
import com.telriRen.gov.np.core.nc2app.Nc2LinkReview
import com.telriRen.gov.np.ui.components.GlobalTopBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material.icons.filled.QrCode
import com.telriRen.gov.np.core.nc2app.Nc2LinkSession
import kotlinx.coroutines.delay
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2app.Nc2PeerState

/**
 * Wraps the shared top bar so every page here gets the same title row and back action.
 */
@Composable
private fun Nc2Top(title: String, onBack: () -> Unit) {
    GlobalTopBar(title = title, onBack = onBack)
}

/**
 * Page frame used by the screens below. Content lambdas call return@Nc2Page to stop drawing the
 * rest of the page once a notice or final state has been shown.
 */
@Composable
internal fun Nc2Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Nc2Palette.paper)) {
        Nc2Top(title, onBack)
        // weight(1f) gives the scrolling column all the height left under the top bar, so the bar
        // stays fixed while the content scrolls. Children are spaced 14dp apart.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content)
    }
}

/**
 * Formats epoch milliseconds in the device's default locale as day, short month name, four-digit
 * year, then 24-hour time. A new formatter is built on every call.
 */
internal fun fmtTime(ms: Long): String {
    // A zero or negative timestamp gives empty text instead of a date at the start of the epoch.
    // DeviceCard relies on this for rows with no time.
    if (ms <= 0L) return ""
    return SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))
}

// --- Linked devices ---

private fun linkedDevices(state: MutableState<List<Nc2DeviceRow>>): List<Nc2DeviceRow> = state.value

/**
 * Thin read and write accessors over state holders. They let top-level suspend helpers such as
 * linkedDevicesReload change screen state without delegated properties.
 */
private fun linkedDevicesBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkedDevicesBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun linkedDevicesMessage(state: MutableState<String>): String = state.value

private fun linkedDevicesPending(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkedDevices(state: MutableState<List<Nc2DeviceRow>>, rows: List<Nc2DeviceRow>) {
    state.value = rows
}

private fun setLinkedDevicesMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

internal fun setLinkedDevicesPending(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

// Loads the device list, reporting a message if that fails; the busy flag is set while loading.
internal suspend fun linkedDevicesReload(
    busy: MutableState<Boolean>,
    devices: MutableState<List<Nc2DeviceRow>>,
    message: MutableState<String?>,
) {
    // Busy is raised before the request and lowered after it. The catch swallows the error, so the
    // lowering line runs on success and on failure.
    setLinkedDevicesBusy(busy, true)
    try {
        // The whole list is replaced with the rows returned by devices(). If that call throws, the
        // previous list stays on screen and only the message is set.
        setLinkedDevices(devices, Nc2Admin.devices())
    } catch (e: Throwable) {
        setLinkedDevicesMessage(message, "Couldn't load your devices")
    }
    setLinkedDevicesBusy(busy, false)
}

/**
 * Outlined tag whose text and one-dp border share the given color. DeviceCard uses it for
 * Approver, Web, Suspended and pending labels.
 */
@Composable
internal fun Badge(text: String, color: Color) {
    Text(
        text,
        Modifier.border(1.dp, color, RectangleShape).padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// Recovery code screen: shows whether a code is set, lets the user create or replace it,
// confirms it has been written down, and saves it after an authentication step.
@Composable
fun RecoveryCodeScreen(router: Router) {
    // Biometric prompts need a FragmentActivity. If the context is some other type, activity is
    // null and the save button does nothing.
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    // The phase and approver flag from this flow decide which of the early-return notices is
    // shown.
    val status by Nc2.status.collectAsState()
    // Each value keeps both its holder (the ...State val) and a delegated var. The var drives this
    // UI, while the holder is passed to saveRecoveryCode so results can be written back after the
    // coroutine finishes. hasRecoveryCode is read only once, when the screen first composes.
    val hasCodeState = remember { mutableStateOf(Nc2Admin.hasRecoveryCode()) }
    var hasCode by hasCodeState
    // The freshly generated code as raw bytes. It stays null until the user asks for a code, and
    // leave() overwrites it with zeros.
    val newCodeState = remember { mutableStateOf<ByteArray?>(null) }
    var newCode by newCodeState
    val currentState = remember { mutableStateOf("") }
    var current by currentState
    // Must be ticked before saving. It is reset to false each time a new code is generated.
    var wroteDown by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val doneState = remember { mutableStateOf(false) }
    var done by doneState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState

    // The back action overwrites the unsaved code bytes with zeros before navigating. ::leave is
    // passed as onBack, so the top bar's arrow runs this wipe.
    fun leave() { newCode?.fill(0); router.go(Screen.Settings) }

    Nc2Page("Recovery code", onBack = ::leave) {
        // Only an Active phase has keys to protect with a recovery code. Every other phase shows
        // one line and stops drawing the page.
        if (status.phase != Nc2.Phase.Active) {
            Nc2Body("Secure messaging is not set up on this phone yet."); return@Nc2Page
        }
        // A non-approver device sees only a grey notice pointing to the approving phone.
        if (!status.approver) {
            Nc2Notice("Change the recovery code from your approving phone.", "grey", Icons.Filled.Info); return@Nc2Page
        }
        Icon(
            Icons.Filled.Key,
            contentDescription = null,
            tint = Nc2Palette.green,
            modifier = Modifier.size(32.dp)
        )

        // Once doneState has been set to true through saveRecoveryCode, only the confirmation and
        // a Done button are drawn.
        if (done) {
            Nc2Heading("Recovery code saved")
            Nc2Body("Keep the code somewhere safe. Your old code no longer works.")
            Nc2InkButton("Done", Icons.Filled.Check) { router.go(Screen.Settings) }
            return@Nc2Page
        }
        // The heading follows hasCode, which can change after a save through hasCodeState.
        Nc2Heading(if (hasCode) "Your recovery code is set" else "No recovery code yet")
        Nc2Body("The recovery code lets you move secure messaging to a new phone if you lose this one. It is never stored on your devices.")

        // Step 1 - generate and write down.
        var generated = newCode
        // newCode is a delegated var, which Kotlin cannot smart cast. Copying it into a local lets
        // the else branch treat the bytes as non-null.
        if (generated == null) {
            // Generates a fresh code and clears the checkbox, so a confirmation given for an
            // earlier code never carries over to a new one.
            Nc2InkButton(
                if (hasCode) "Replace the recovery code" else "Set up a recovery code",
                Icons.Filled.Key,
            ) { newCode = Nc2Admin.newRecoveryCode(); wroteDown = false }
        } else {
            // The save callback below captures this reference, so it saves the same array that is
            // shown on screen.
            val code = generated
            Box(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Nc2Palette.ink, RectangleShape)
                    .padding(vertical = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Recovery.rcDisplay turns the raw bytes into the text shown for copying down.
                // Monospace keeps the characters aligned.
                Text(
                    Recovery.rcDisplay(code),
                    color = Nc2Palette.ink,
                    fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Shown together with the code, because the code is shown only once.
            Nc2Notice(
                "Write this down now. It is shown only once. " +
                    "Staff will never ask you for it.",
                "amber",
                Icons.Filled.Warning,
            )

            // Replacing an existing code must prove the current one too.
            if (hasCode) {
                // The typed text goes to saveRecoveryCode through currentState. It is only asked
                // for when a code already exists.
                Nc2Body("To replace it, type your current recovery code.", color = Nc2Palette.ink)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, Nc2Palette.rule, RectangleShape)
                        .padding(12.dp),
                ) {
                    // Single-line monospace field with no Material decoration. The surrounding Box
                    // draws the border and padding.
                    BasicTextField(
                        value = current,
                        onValueChange = { current = it },
                        textStyle = TextStyle(
                            color = Nc2Palette.ink,
                            fontSize = 16.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                        cursorBrush = SolidColor(Nc2Palette.ink),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // Placeholder while nothing has been typed
                    if (current.isEmpty()) {
                        // The hint is drawn in the same Box after the field, so it sits over the
                        // empty field. It disappears as soon as current has any character.
                        Text(
                            "XXXXX-XXXXX-XXXXX-XXXXX-XXXXXX",
                            color = Nc2Palette.faint,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

            // The whole row is clickable, so tapping the label toggles the box too.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { wroteDown = !wroteDown },
            ) {
                Checkbox(
                    checked = wroteDown,
                    onCheckedChange = { wroteDown = it },
                    colors = CheckboxDefaults.colors(checkedColor = Nc2Palette.green),
                )
                Nc2Body("I have written it down", color = Nc2Palette.ink)
            }

            // Step 2 - save behind an authentication prompt.
            Nc2InkButton(
                if (busy) "Saving\u2026" else "Save recovery code",
                Icons.Filled.Fingerprint,
                enabled = wroteDown && !busy,
            ) {
                // Without a FragmentActivity no prompt can be shown. The tap is ignored, and busy
                // stays false.
                if (activity == null) return@Nc2InkButton
                // busy disables the button until the prompt fails or the save coroutine ends. Any
                // earlier error is cleared for this attempt.
                busy = true; errorMessage = null
                // Nc2Auth.run takes the activity, a prompt title, a factory for the cipher that
                // authentication unlocks, a success callback that receives that cipher, and a
                // failure callback that receives message text.
                Nc2Auth.run(
                    activity,
                    "Change recovery code",
                    { Nc2Admin.akDecryptCipher(context) },
                    { cipher ->
                        scope.launch {
                            // Any failure keeps newCode, so the same code can be saved again
                            // without writing down a new one; busy is cleared either way.
                            saveRecoveryCode(code, cipher, hasCodeState, currentState, newCodeState,
                                doneState, errorState, busyState)
                        }
                    },
                    { why -> busy = false; errorMessage = why },
                )
            }
        }
        // Errors from the prompt and from the save both appear here, under the rest of the page.
        errorMessage?.let { message -> Nc2Notice(message, "red", Icons.Filled.ErrorOutline) }
    }
}

/**
 * Extension on the Nc2 object that base64url-encodes bytes with Codec. LinkAsNewDeviceFlow uses it
 * to turn a link id into the key of the linkUpdates map.
 */
fun Nc2.b64Public(b: ByteArray): String = Codec.b64uEnc(b)

/** The top alarm band and the pending link-request notice. */
@Composable
fun Nc2Overlay(router: Router, modifier: Modifier = Modifier) {
    // Three flows collected here: status, the alarm list and any pending link request. A new value
    // from any of them redraws the overlay.
    val s by Nc2.status.collectAsState()
    val alarms by Nc2.alarms.collectAsState()
    val req by Nc2.linkRequest.collectAsState()

    // Removed -> full-screen tombstone, overrides everything.
    if (s.phase == Nc2.Phase.Removed && router.screen == Screen.Chat) {
        Column(
            Modifier.fillMaxSize().background(Nc2Palette.paper).padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Lock, null, Modifier.size(40.dp), tint = Nc2Palette.red)
            Spacer(Modifier.height(12.dp))
            Nc2Heading("This device was removed", 22)
            Spacer(Modifier.height(8.dp))
            // s.detail is shown as given. If it is empty, the tombstone has no explanation line.
            Text(s.detail, color = Nc2Palette.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            Nc2LineButton("Back") { router.go(Screen.Home) }
        }
        // Returning here keeps the link-request notice and the alarm band from drawing over the
        // tombstone.
        return
    }

    // Full-screen link/call/meeting get their own chrome — no alarm band.
    val kioskScreen = router.screen in setOf(
        Screen.LinkDevice, Screen.LinkedDevices, Screen.SecureSetup,
        Screen.Call, Screen.Meeting,
    )
    // On these screens the overlay draws nothing. The set is rebuilt on each composition and
    // checked by membership.
    if (kioskScreen) return

    // The band starts below the status bar plus a further 56dp and stacks its notices from the
    // top.
    Column(
        modifier.fillMaxWidth().statusBarsPadding().padding(top = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Copied into a local so the null check smart casts. The delegated req cannot be smart
        // cast.
        val pendingReq = req
        // Only the approving phone can act on a link request, so other devices never see this
        // notice.
        if (pendingReq != null && s.approver) {
            Nc2Notice(
                "A ${Nc2Admin.platformName(pendingReq.platform)} is asking to link to your account. " +
                    "Only approve if it is in front of you right now.",
                tone = "amber",
                icon = Icons.Filled.Devices,
                action = "Review",
            ) { router.go(Screen.LinkDevice) }
        }
        // Only the last alarm in the list is drawn. An empty list draws no band.
        val latest = alarms.lastOrNull()
        if (latest != null) {
            // Red alarms use the red tone and all others amber. Only alarms whose action is
            // exactly "devices" get a Review label.
            Nc2Notice(
                latest.text,
                tone = if (latest.red) "red" else "amber",
                icon = Icons.Filled.Shield,
                action = if (latest.action == "devices") "Review" else "Dismiss",
            ) {
                // The alarm is dismissed in both cases. A "devices" alarm also opens the device
                // list.
                Nc2.dismissAlarm(latest.id)
                if (latest.action == "devices") router.go(Screen.LinkedDevices)
            }
        }
    }
}

// State readers for the overlay's alarm list and pending link request.
private fun overlayAlarms(state: State<List<Nc2Alarm>>): List<Nc2Alarm> = state.value

private fun overlayLinkRequest(state: State<Nc2LinkRequest>): Nc2LinkRequest = state.value

// Restart helpers: each re-runs a composable with the arguments it was last called with.
@Composable
private fun restartBadge(text: String, color: Color) {
    Badge(text, color)
}

@Composable
private fun restartDeviceCard(
    row: Nc2DeviceRow,
    flag: Boolean,
    onRemove: () -> Unit,
    onSuspend: () -> Unit,
    onLeave: () -> Unit,
) {
    DeviceCard(row, flag, onRemove, onSuspend, onLeave)
}

@Composable
private fun restartNc2OverlayFirst(router: Router, modifier: Modifier) {
    Nc2Overlay(router, modifier)
}

@Composable
private fun restartNc2OverlaySecond(router: Router, modifier: Modifier) {
    Nc2Overlay(router, modifier)
}

@Composable
private fun restartNc2OverlayThird(router: Router, modifier: Modifier) {
    Nc2Overlay(router, modifier)
}

/**
 * First-time setup, drawn inside the caller's page column. Its holders are passed to the top-level
 * helpers below so the prompt and coroutine callbacks can move the step and report errors.
 */
@Composable
internal fun GenesisFlow(router: Router) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    // 0 shows the introduction, 1 the recovery code, and any other value the finished screen.
    val step = remember { mutableIntStateOf(0) }
    // The code bytes created on Continue. The Done step overwrites them with zeros.
    val code = remember { mutableStateOf<ByteArray?>(null) }
    val wroteIt = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Computed once per composition lifetime. A non-null message is shown in place of the Continue
    // button, which keeps this phone from starting setup.
    val blocker = remember { Nc2Admin.approverBlocker(ctx) }

    // Steps: 0 = introduction, 1 = recovery code, anything else = finished
    when (step.intValue) {
        0 -> {
            Icon(Icons.Filled.Lock, null, Modifier.size(36.dp), tint = Nc2Palette.green)
            Nc2Heading("Set up secure messaging on this phone")
            Nc2Body("Your messages will be encrypted on this phone before they leave it. Only your own devices and the devices of the people you write to can open them. The server only relays them.")
            Nc2Body("This phone becomes the one that approves any other device you add later, such as a computer or a new phone.")
            // Continue generates the code before moving to step 1, so step 1 has bytes to show
            // when it first draws.
            if (blocker != null) Nc2Notice(blocker, tone = "amber", icon = Icons.Filled.Warning)
            else Nc2InkButton("Continue", icon = Icons.AutoMirrored.Filled.ArrowForward,
                onClick = { code.value = Nc2Admin.newRecoveryCode(); step.intValue = 1 })
            Nc2LineButton("Not now", onClick = { router.go(Screen.Hub) })
        }
        1 -> {
            // This return leaves GenesisFlow entirely. If the code is missing, step 1 draws
            // nothing, not even the error notice at the end.
            val rc = code.value ?: return
            Icon(Icons.Filled.Key, null, Modifier.size(32.dp), tint = Nc2Palette.green)
            Nc2Heading("Your recovery code")
            Nc2Body("If you lose this phone, this code lets you take your secure messaging to a new phone. Write it down and keep it somewhere safe. It is shown only once and is never stored on this phone.")
            // Same framed monospace display as the recovery code screen.
            Box(
                Modifier.fillMaxWidth().border(1.dp, Nc2Palette.ink, RectangleShape)
                    .padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                Text(Recovery.rcDisplay(rc), color = Nc2Palette.ink, fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
            }
            // Warns that the code together with the phone number is enough to take over the
            // account's secure messaging.
            Nc2Notice("Anyone who has this code and your phone number can take over your secure messaging. Staff will never ask you for it.",
                tone = "amber", icon = Icons.Filled.Warning)
            // Row-wide tap target for the confirmation, as on the recovery code screen.
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { wroteIt.value = !wroteIt.value }) {
                Checkbox(checked = wroteIt.value, onCheckedChange = { wroteIt.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = Nc2Palette.green))
                Nc2Body("I have written it down", Nc2Palette.ink)
            }
            // Enabled only after the box is ticked and while no attempt is running.
            // onBiometricSuccess runs on the tap, before any prompt, and starts key creation and
            // the prompt itself.
            Nc2InkButton(
                if (busy.value) "Setting up…" else "Set up with this code",
                icon = Icons.Filled.Fingerprint,
                enabled = wroteIt.value && !busy.value,
                // A failure leaves the step at 1, so the same code can be tried again.
                onClick = { onBiometricSuccess(rc, activity, ctx, error, busy, scope, step) })
            // Completes the setup on this phone without a recovery code
            Nc2LineButton("Skip the recovery code for now",
                onClick = { onDismissRequest(busy, activity, ctx, error, scope, step) })
        }
        else -> {
            // Finished state. It is reached once step moves past 1.
            Icon(Icons.Filled.VerifiedUser, null, Modifier.size(36.dp), tint = Nc2Palette.green)
            Nc2Heading("Secure messaging is on")
            Nc2Body("New messages you send from this phone are encrypted. You can check a contact's safety number from the top of any chat.")
            // Done wipes the code bytes still held by code.value. The copy given to the setup work
            // was made separately in onBiometricSuccess.
            Nc2InkButton("Done", icon = Icons.Filled.Check,
                onClick = {
                    // Wipe the recovery code from memory before leaving
                    code.value?.fill(0)
                    router.go(Screen.Hub)
                })
        }
    }
    // Drawn after any step, so key creation, prompt and setup failures show under the current
    // step.
    error.value?.let { Nc2Notice(it, tone = "red", icon = Icons.Filled.ErrorOutline) }
}

/**
 * Plain read and write helpers over the holders, used by the top-level flow functions.
 */
private fun readStep(state: MutableIntState): Int {
    return state.intValue
}

private fun readKey(state: MutableState<ByteArray?>): ByteArray? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readError(state: MutableState<String?>): String? {
    return state.value
}

private fun genesisFlowSetError(state: MutableState<String?>, message: String?) {
    state.value = message
}

// Creates the approval key, then asks for biometric confirmation before binding the keys.
private fun genesisFlowFinish(
    activity: FragmentActivity?,
    ctx: Context,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    step: MutableIntState,
    genesisForCallback: ByteArray?
) {
    // With no activity nothing happens. The error is not cleared and busy is not raised.
    val act = activity ?: return
    // Clears the previous attempt's error before busy disables the button.
    genesisFlowSetError(errorState, null)
    writeBusy(busyState, true)
    // Key creation happens before the prompt, so a refusal from secure hardware is reported
    // without a prompt ever showing. The argument comes from strongBiometric for this context.
    try {
        Nc2Keystore.createAkKey(Nc2Admin.strongBiometric(ctx))
    } catch (e: Throwable) {
        writeBusy(busyState, false)
        genesisFlowSetError(errorState, "This phone's secure hardware refused to create the approval key")
        return
    }
    // The factory asks akCipher for an encrypting cipher. On success the authenticated cipher goes
    // to onCipherReady with the code copy, or with null when setup was started from the skip
    // button.
    Nc2Auth.run(
        act,
        "Set up secure messaging",
        { Nc2Keystore.akCipher(encrypt = true) },
        { cipher -> onCipherReady(scope, genesisForCallback, step, errorState, busyState, cipher) },
        { message ->
            writeBusy(busyState, false)
            // A failed or cancelled prompt lowers busy and shows the message from Nc2Auth.
            genesisFlowSetError(errorState, message)
        }
    )
}

/**
 * Launches the sealing work in the screen's scope so it runs after the prompt callback returns. bs
 * is the recovery code copy, or null when skipping.
 */
private fun onCipherReady(
    scope: CoroutineScope,
    bs: ByteArray?,
    step: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    cipher: Cipher
) {
    // The call below is the five-argument genesisFlowFinish taking the cipher, not the
    // seven-argument one above that creates the key.
    scope.launch {
        // Genesis seals the approval key with the authenticated cipher; the finished step is
        // reached only when it succeeds.
        genesisFlowFinish(cipher, bs, step, error, busy)
    }
}

/**
 * Runs for the set-up button. It copies the code and starts the same key creation and prompt path
 * as the skip button, with real bytes in place of null.
 */
private fun onBiometricSuccess(
    c: ByteArray,
    activity: FragmentActivity?,
    ctx: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    step: MutableIntState
) {
    // copyOf makes a separate array of the same length, so zero-filling code.value on Done does
    // not touch the bytes passed along here.
    val bs = c.copyOf()
    genesisFlowFinish(activity, ctx, error, busy, scope, step, bs)
}

/**
 * Runs for the skip button. The button has no enabled flag, so the busy check here is what stops a
 * second attempt while one is running. It passes null instead of a recovery code.
 */
private fun onDismissRequest(
    busy: MutableState<Boolean>,
    activity: FragmentActivity?,
    ctx: Context,
    error: MutableState<String?>,
    scope: CoroutineScope,
    step: MutableIntState
) {
    if (!readBusy(busy)) {
        genesisFlowFinish(activity, ctx, error, busy, scope, step, null)
    }
}

/**
 * Device list with remove, suspend and leave actions. Results from those actions come back through
 * the holders passed to the top-level helpers.
 */
@Composable
fun LinkedDevicesScreen(router: Router) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    // The phase decides whether the list is loaded at all, and the approver flag decides which
    // actions are shown.
    val status by Nc2.status.collectAsState()
    val linkRequest by Nc2.linkRequest.collectAsState()
    // The states themselves go to the remove, suspend and leave helpers.
    val devicesState = remember { mutableStateOf<List<Nc2DeviceRow>>(emptyList()) }
    var devices by devicesState
    // Starts true so Loading shows until the first effect has run.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmingLeaveState = remember { mutableStateOf(false) }
    var confirmingLeave by confirmingLeaveState

    // Local loader that clears the error first and uses its own message. It catches Exception, and
    // loading is lowered after success or failure.
    suspend fun reload() {
        loading = true
        error = null
        try {
            devices = Nc2Admin.devices()
        } catch (e: Exception) {
            error = "Couldn't load your linked devices - are you online?"
        }
        loading = false
    }

    // Runs again each time the phase changes. Entering Active loads the list, and any other phase
    // only clears the initial loading flag.
    LaunchedEffect(status.phase) {
        if (status.phase == Nc2.Phase.Active) reload() else loading = false
    }

    Nc2Page("Linked devices", onBack = { router.go(Screen.Settings) }) {
        // Outside Active, only a prompt to set up is drawn.
        if (status.phase != Nc2.Phase.Active) {
            Nc2Body("Secure messaging is not set up on this phone yet.")
            Nc2InkButton("Set up secure messaging", icon = Icons.Filled.Lock) { router.go(Screen.SecureSetup) }
            return@Nc2Page
        }

        // Unlike the overlay, this banner does not depend on the approver flag. The city is added
        // only when the request carries a non-blank one.
        linkRequest?.let { req ->
            val place = if (req.city.isNotBlank()) " near ${req.city}" else ""
            Nc2Notice(
                "A ${Nc2Admin.platformName(req.platform)}$place is asking to link. " +
                    "Only approve if it is in front of you right now.",
                tone = "amber",
                icon = Icons.Filled.Warning,
                action = "Review",
            ) { router.go(Screen.LinkDevice) }
        }

        Nc2Body("Devices that can send and read your messages. Remove anything you don't recognise.")

        // Only the approver can start linking. Other devices see a notice instead of the button.
        if (status.approver) {
            Nc2InkButton("Link a device", icon = Icons.Filled.QrCodeScanner) { router.go(Screen.LinkDevice) }
        } else {
            Nc2Notice(
                "Link and remove devices from your approving phone.",
                tone = "grey",
                icon = Icons.Filled.Info,
            )
        }

        // Shown above the existing rows, so the old list stays visible while a reload runs.
        if (loading) Nc2Body("Loading…")

        // canAct is false for this device's own row and for every row when this phone is not the
        // approver. Remove needs an approval-key decrypt cipher from a prompt, suspend launches at
        // once with no prompt, and leave only raises the confirmation below.
        devices.forEach { device ->
            DeviceCard(
                row = device,
                canAct = status.approver && !device.self,
                onRemove = {
                    if (activity == null) return@DeviceCard
                    error = null
                    Nc2Auth.run(
                        activity, "Remove device",
                        cipherFactory = { Nc2Admin.akDecryptCipher(ctx) },
                        onOk = { cipher ->
                            scope.launch { removeLinkedDevice(device, cipher, loadingState, devicesState, errorState) }
                        },
                        onErr = { error = it },
                    )
                },
                onSuspend = { scope.launch { suspendLinkedDevice(device, loadingState, devicesState, errorState) } },
                onLeave = { confirmingLeave = true },
            )
        }

        // Leaving needs a second tap on this notice's Remove action. confirmingLeaveState is
        // handed to leaveLinkedDevices along with the router.
        if (confirmingLeave) {
            Nc2Notice(
                "Remove this phone from your account? Its secure messaging keys " +
                    "will be deleted. Messages stay on your other devices.",
                tone = "red",
                icon = Icons.Filled.Warning,
                action = "Remove",
            ) { scope.launch { leaveLinkedDevices(ctx, router, confirmingLeaveState, errorState) } }
        }
        // Errors from loading, the remove prompt and the helpers all show here.
        error?.let { Nc2Notice(it, tone = "red", icon = Icons.Filled.ErrorOutline) }
    }
}

// A card that lists a registered device with its icon, name, status badges and action buttons.
@Composable
private fun DeviceCard(
    row: Nc2DeviceRow, canAct: Boolean,
    onRemove: () -> Unit, onSuspend: () -> Unit, onLeave: () -> Unit
) {
    // Platform 3 is web, 4 is desktop, anything else a phone
    val icon = when (row.platform) {
        // Values 3 and 4 are the only platform numbers given their own icon here.
        3 -> Icons.Filled.Language
        4 -> Icons.Filled.Computer
        else -> Icons.Filled.PhoneAndroid
    }
    // One bordered card per row, with 6dp between its lines.
    Column(Modifier.fillMaxWidth().border(1.dp, Nc2Palette.rule, RectangleShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(22.dp), tint = Nc2Palette.ink)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank label falls back to the platform name for the card's title.
                Text(row.label.ifBlank { Nc2Admin.platformName(row.platform) },
                    color = Nc2Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    buildString {
                        append(Nc2Admin.platformName(row.platform))
                        // This device is marked as such and never shows a last-seen time. Other
                        // rows show one only when lastSeenMs is positive.
                        if (row.self) append(" · This device")
                        if (row.lastSeenMs > 0 && !row.self) append(" · Last seen ${fmtTime(row.lastSeenMs)}")
                    },
                    color = Nc2Palette.muted, fontSize = 12.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // State strings are compared exactly. A state other than "suspended_owner" or
            // "pending" gets no state badge, and the approver and web badges are independent of
            // state.
            if (row.approver) Badge("Approver", Nc2Palette.green)
            if (row.platform == 3) Badge("Web", Nc2Palette.muted)
            if (row.state == "suspended_owner") Badge("Suspended", Nc2Palette.red)
            if (row.state == "pending") Badge("Waiting for approval", Nc2Palette.amber)
        }
        // Added time and history range are shown only for listed rows.
        if (row.listed) {
            // An hfMs of exactly 0 reads as all history. Any other value is shown as the start
            // time for this device's history.
            Text("Added ${fmtTime(row.addedMs)} · History: ${if (row.hfMs == 0L) "All" else "From ${fmtTime(row.hfMs)}"}",
                color = Nc2Palette.faint, fontSize = 12.sp)
        }
        // Both action buttons share the row width equally through weight(1f).
        if (canAct) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The approver row cannot be removed from here, and only listed rows offer Remove.
                if (!row.approver && row.listed) {
                    Nc2LineButton("Remove", Icons.Filled.Delete, Nc2Palette.red, Modifier.weight(1f), onRemove)
                }
                // Suspend appears only for rows whose state is "active", so a suspended or pending
                // device shows no Suspend button.
                if (row.state == "active") {
                    Nc2LineButton("Suspend", Icons.Filled.Block, Nc2Palette.ink, Modifier.weight(1f), onSuspend)
                }
            }
        }
        // The self row offers leaving whatever canAct is, so a non-approver phone can also remove
        // itself.
        if (row.self) {
            Nc2LineButton("Remove this device", Icons.AutoMirrored.Filled.Logout, Nc2Palette.red,
                onClick = onLeave)
        }
    }
}

// Linking this phone as a new device: shows a QR code, follows the link state
// until it is approved or ends, and offers cancel.
@Composable
private fun LinkAsNewDeviceFlow(router: Router) {
    // The link session created by startLink. It is null until Show code succeeds and again after
    // Cancel.
    var session by remember { mutableStateOf<Nc2LinkSession?>(null) }
    // Last known link state. It is set to "pending" on start, then updated from pushed updates or
    // polling.
    var state by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Pushed link states keyed by the base64url link id. Reading it inside the loop reads the
    // current value each time.
    val updates by Nc2.linkUpdates.collectAsState()
    // True only while completeLink is running. The loop does not break out to finish while it is
    // set.
    var finishing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Icon(Icons.Filled.PhonelinkLock, null, Modifier.size(36.dp), tint = Nc2Palette.green)
    Nc2Heading("Approve this device from your phone")
    Nc2Body("Your account already uses secure messaging on another phone. " +
        "Approve this phone from there to send and read messages.")

    val s = session
    if (s == null) {
        // Starts a link session. Any failure becomes the red notice, and the session stays null so
        // the button stays.
        Nc2InkButton("Show code", Icons.Filled.QrCode) {
            error = null
            scope.launch {
                runCatching {
                    val ns = Nc2Admin.startLink()
                    session = ns; state = "pending"
                }.onFailure { error = it.message }
            }
        }
    } else {
        Box(Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center) {
            // The QR shown here is the text the approving phone scans.
            Nc2QrImage(s.qr, size = 240.dp)
        }
        Nc2Body("On your other phone open Settings, then Linked devices, then " +
            "Link a device, and scan this code.", color = Nc2Palette.ink)
        Nc2Notice("Only scan this with your own phone. Staff will never ask you " +
            "to scan a code or read out digits.",
            tone = "amber", icon = Icons.Filled.Warning)

        // Unknown and "pending" states both show the waiting text. "approved" and "consumed" share
        // one message.
        val message = when (state) {
            "scanned" -> "Your phone scanned the code. Waiting for approval…"
            "approved", "consumed" -> "Approved. Finishing…"
            "denied" -> "The request was denied."
            "expired" -> "The code expired. Show a new code."
            "cancelled" -> "Linking was cancelled."
            else -> "Waiting for your phone…"
        }
        Nc2Body(message, color = Nc2Palette.muted, size = 13)

        // Finish automatically once approval lands, by watching the link state.
        LaunchedEffect(s) {
            while (true) {
                // Ends when Cancel has cleared or replaced the session, or when a terminal state
                // is reached. The identity check means a stale effect stops instead of polling for
                // an old session.
                if (session !== s || setOf("denied", "expired", "cancelled").contains(state)) return@LaunchedEffect
                // A pushed update wins. Otherwise linkState is polled, and a throw keeps the
                // previous state. For example, if updates holds "scanned" for this id, state
                // becomes "scanned" without a call.
                state = updates[Nc2.b64Public(s.linkId)] ?: runCatching { Nc2Admin.linkState(s) }.getOrDefault(state)
                // An approved or consumed state leaves the loop to finish. Any other state waits
                // 2.5 seconds and checks again.
                if ((state == "approved" || state == "consumed") && !finishing) break
                delay(2500)
            }
            // completeLink runs once per effect. Its failure shows the message, and the loop is
            // not entered again until the effect restarts.
            finishing = true
            runCatching { Nc2Admin.completeLink(s) }
                .onFailure { error = it.message }
            finishing = false
        }
        // A failure from cancelLink is ignored. The session is cleared and the state set to
        // "cancelled" either way, which also ends the watching loop.
        Nc2LineButton("Cancel") {
            scope.launch {
                runCatching { Nc2Admin.cancelLink(s) }
                session = null; state = "cancelled"
            }
        }
    }

    // Shown in both the before and after states as the fallback when no approving phone exists.
    Nc2Body("No other phone? Contact your administrator to reset secure " +
        "messaging for your account.", color = Nc2Palette.faint, size = 12)
    error?.let { Nc2Notice(it, tone = "red", icon = Icons.Filled.ErrorOutline) }
}

@Composable
fun SecureSetupScreen(router: Router) {
    val status by Nc2.status.collectAsState()

    // The back action goes to the hub, whatever the phase.
    Nc2Page("Secure messaging", { router.go(Screen.Hub) }) {
        // Each phase picks its flow or message. Any phase not named here shows the connecting
        // text.
        when (status.phase) {
            Nc2.Phase.NeedsGenesis -> GenesisFlow(router)
            Nc2.Phase.NeedsLink -> LinkAsNewDeviceFlow(router)
            Nc2.Phase.Active -> {
                Nc2Heading("Secure messaging is on")
                Nc2Body("Messages you send from this phone are encrypted on this phone. " +
                    "Only your devices and the devices of the people you write to can open them.")
                Nc2InkButton("Done", Icons.Filled.Check, onClick = { router.go(Screen.Hub) })
                Nc2LineButton("Linked devices", Icons.Filled.Devices,
                    onClick = { router.go(Screen.LinkedDevices) })
            }
            Nc2.Phase.Removed -> {
                Nc2Heading("This device was removed")
                // The server's detail is preferred. The generic text appears only when detail is
                // empty.
                Nc2Body(status.detail.ifEmpty {
                    "This device was removed from your account. Messages can't be read here." +
                    " If you didn't do this, contact your administrator."
                })
            }
            Nc2.Phase.Unavailable -> {
                Nc2Heading("Not available yet")
                Nc2Body("Secure messaging is not switched on for your account yet.")
            }
            Nc2.Phase.Error -> {
                Nc2Heading("Something went wrong")
                Nc2Body(status.detail.ifEmpty { "Secure messaging couldn't start." })
                // The context is read inside this branch because the retry button is only composed
                // here.
                val ctx = LocalContext.current
                // Starts Nc2 again for the current user. The new phase arrives through status and
                // redraws this page.
                Nc2InkButton("Try again", Icons.Filled.Refresh) { Nc2.start(ctx, router.userId) }
            }
            else -> {
                Nc2Heading("Connecting securely…")
                Nc2Body("Checking this phone's keys with the server.")
            }
        }
    }
}

// ---- Link a new device (approver only) ----

@Composable
fun LinkDeviceScreen(router: Router) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    val st by Nc2.status.collectAsState()
    // Monotonic time at which the screen first composed, passed to reviewLink with each scanned
    // code.
    val openedAtMs = remember { SystemClock.elapsedRealtime() }
    var review by remember { mutableStateOf<Nc2LinkReview?>(null) }
    // Passed to Nc2QrScanner. It is incremented after a bad or failed scan so another code can be
    // read.
    var scanKey by remember { mutableIntStateOf(0) }
    // History access for the new device. It defaults to all messages.
    var historyAll by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Nc2Page("Link a device", { router.go(Screen.LinkedDevices) }) {
        // Non-approvers see only this notice, not the scanner or any pending error.
        if (!st.approver) {
            Nc2Notice("Only your approving phone can link devices.", "grey", Icons.Filled.Info)
            // Non-approvers see only this notice, not any pending error.
            return@Nc2Page
        }
        // done wins over review, so after approval the sheet is replaced by the confirmation.
        if (done) {
            Icon(Icons.Filled.VerifiedUser, null, Modifier.size(36.dp), Nc2Palette.green)
            Nc2Heading("Device linked")
            Nc2Body("The new device can now send and read messages.")
            Nc2InkButton("Done", Icons.Filled.Check) { router.go(Screen.LinkedDevices) }
        } else if (review == null) {
            // Scan the code shown on the new device.
            Nc2Body("Scan the code shown on the new device.", color = Nc2Palette.ink)
            // Square, dark frame for the camera view.
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Nc2Palette.ink)) {
                Nc2QrScanner(Modifier.fillMaxSize(), scanKey) { text ->
                    if (!text.startsWith("nc2link:")) {
                        error = "That is not a device link code"
                        scanKey++ // allow an immediate re-scan after a bad code
                        return@Nc2QrScanner
                    }
                    // The review runs off the scan callback, so the scanner is not blocked while
                    // the request is pending.
                    scope.launch {
                        // A failed review (an expired or foreign code) shows its message. Bumping
                        // scanKey lets the user scan again.
                        runCatching { Nc2Admin.reviewLink(text, openedAtMs) }
                            .onSuccess { review = it }
                            .onFailure { error = it.message; scanKey++ }
                    }
                }
            }
            Nc2Notice(
                "Only approve if this device is in front of you right now. " +
                    "Staff will never ask you to scan a code or read out digits.",
                "amber", Icons.Filled.Warning,
            )
        } else {
            // Approval sheet.
            Nc2Heading("Approve this device?")
            Column(
                Modifier.fillMaxWidth().border(1.dp, Nc2Palette.rule).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // review is a delegated var and cannot be smart cast, so it is read with !! each
                // time. This branch is entered only when it is non-null.
                Nc2Body("Device: " + Nc2Admin.platformName(review!!.platform), color = Nc2Palette.ink)
                if (review!!.city.isNotBlank()) Nc2Body("Approximate location: ${review!!.city}", color = Nc2Palette.ink)
                Nc2Body("Requested: ${fmtTime(review!!.createdMs)}", color = Nc2Palette.ink)
            }
            Nc2Body("Message history for this device", color = Nc2Palette.ink)
            // Both radio rows set historyAll, and the whole row is clickable.
            Row(Modifier.clickable { historyAll = true }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = historyAll, onClick = { historyAll = true },
                    colors = RadioButtonDefaults.colors(selectedColor = Nc2Palette.green))
                Nc2Body("All messages", color = Nc2Palette.ink)
            }
            Row(Modifier.clickable { historyAll = false }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = !historyAll, onClick = { historyAll = false },
                    colors = RadioButtonDefaults.colors(selectedColor = Nc2Palette.green))
                Nc2Body("Only new messages from now on", color = Nc2Palette.ink)
            }
            Nc2Notice(
                "Only approve if this device is in front of you right now. " +
                    "Staff will never ask you to scan a code or read out digits.",
                "amber", Icons.Filled.Warning,
            )
            // Approve after authenticating with the app key cipher.
            Nc2InkButton(
                if (busy) "Approving…" else "Approve",
                Icons.Filled.Fingerprint,
                !busy,
            ) {
                // With no activity the tap is ignored and busy stays false. The review is captured
                // as r before the prompt, so the callback approves the request that was shown.
                val a = activity ?: return@Nc2InkButton
                val r = review!!
                busy = true; error = null
                Nc2Auth.run(
                    a, "Approve new device",
                    { Nc2Admin.akDecryptCipher(ctx) },
                    { signing ->
                        scope.launch {
                            // done is set only if approveLink returns without throwing.
                            // busy is reset either way, so a failure leaves the sheet usable for
                            // another try.
                            runCatching {
                                // historyAll is read when the coroutine runs, so it is the radio
                                // choice at approval time.
                                Nc2Admin.approveLink(r, historyAll, signing)
                                done = true
                            }.onFailure { error = it.message ?: "Approval failed" }
                            busy = false
                        }
                    },
                    { busy = false; error = it },
                )
            }
            // A failure from denyLink is ignored. The sheet is closed and the user is sent back to
            // the device list either way.
            Nc2LineButton("Deny", Icons.Filled.Close, Nc2Palette.red) {
                val r = review!!
                scope.launch {
                    runCatching { Nc2Admin.denyLink(r.linkId) }
                    review = null
                    router.go(Screen.LinkedDevices)
                }
            }
        }
        // Errors from bad scans, failed reviews, the prompt and approval all appear here.
        error?.let { Nc2Notice(it, "red", Icons.Filled.ErrorOutline) }
    }
}

@Composable
fun SafetyNumberScreen(router: Router) {
    // Every lookup below uses this chat id: the profile, the conversation, the safety number and
    // the peer state.
    val chatId = router.activeChatId
    val scope = rememberCoroutineScope()
    val peers by Nc2.peers.collectAsState()
    // Null when Nc2.peers has no entry for this chat. The keyChanged and verified checks below
    // then read as false.
    val peerState = peers[chatId]
    // Keyed on chatId, so opening another chat starts with an empty name and handle.
    var contactName by remember(chatId) { mutableStateOf("") }
    var contactHandle by remember(chatId) { mutableStateOf<String?>(null) }
    // Holder handed to verifySafetyNumber, which can end scanning.
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    var scanKey by remember { mutableIntStateOf(0) }
    // Pair of match flag and message from the last scan. It is null before any scan and after Scan
    // their code is tapped.
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var result by resultState

    // Loads the contact's public profile. A failure leaves name and handle empty, and
    // openConversation runs anyway with its failure ignored.
    LaunchedEffect(chatId) {
        runCatching { Api.userPublic(chatId) }.getOrNull()?.let { account ->
            account.display_name.takeIf { it.isNotBlank() }?.let { contactName = it }
            // The handle is trimmed, one leading @ is removed, and an empty result becomes null so
            // a lone @ is never drawn. For example, " @user " becomes "user" and is shown as
            // "@user".
            contactHandle = account.handle
                ?.trim()
                ?.removePrefix("@")
                ?.takeIf { it.isNotEmpty() }
        }
        runCatching { Nc2.openConversation(chatId) }
    }

    // Both are computed on each composition. If either is null, the waiting text is drawn and the
    // page stops.
    val digits = Nc2.safetyNumber(chatId)
    val qr = Nc2.safetyQr(chatId)

    Nc2Page("Safety number", { router.go(Screen.Chat) }) {
            // Falls back to "your contact" inside sentences and to "Contact" for the heading.
            val name = contactName.ifEmpty { "your contact" }
            Nc2Heading(contactName.ifEmpty { "Contact" }, 22)
            contactHandle?.let { handle ->
                Text(
                    "@$handle",
                    color = Nc2Palette.muted,
                    fontSize = 13.sp
                )
            }

            if (digits == null || qr == null) {
                Nc2Body(
                    "The safety number appears once both of you use secure messaging."
                )
                return@Nc2Page
            }

            // A key change reported for this peer asks the user to compare again. It does not
            // clear verified here.
            if (peerState?.keyChanged == true) {
                Nc2Notice(
                    "$name's security key changed. Compare the number again.",
                    "amber",
                    Icons.Filled.Warning
                )
            }

            Nc2Body(
                "Compare these numbers with $name in person or on a call you trust. If they match " +
                    "on both phones, mark them as verified."
            )

            // The safety number, framed and split into groups of five digits.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Nc2Palette.ink, RectangleShape)
                    .padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Rows of 20 characters, each cut into groups of five joined by three spaces. For
                // example, 60 digits give three rows of four groups each, and a shorter last row
                // keeps whatever groups remain.
                digits.chunked(20).forEach { row ->
                    Text(
                        row.chunked(5).joinToString("   "),
                        color = Nc2Palette.ink,
                        fontSize = 17.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 3.dp)
                    )
                }
            }

            // While scanning, the camera replaces this phone's QR. Stopping shows the QR again.
            if (scanning) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Nc2Palette.ink)
                ) {
                    // The scan callback launches verification with the display name. The result
                    // and the scanning flag are written through their holders.
                    Nc2QrScanner(Modifier.fillMaxSize(), scanKey) { scanned ->
                        scope.launch {
                            // Scanning stops with the result; a match also marks the contact
                            // verified.
                            verifySafetyNumber(chatId, scanned, contactName.ifEmpty { "your contact" },
                                resultState, scanningState)
                            // result is read after verifySafetyNumber returns, so a match stored
                            // in resultState also marks the contact verified.
                            if (result?.first == true) setSafetyVerified(chatId, true)
                        }
                    }
                }
                // Stops scanning without changing the last result.
                Nc2LineButton("Stop scanning") { scanning = false }
            } else {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Nc2QrImage(qr, 220.dp)
                }
                Nc2Body(
                    "Or scan the code on $name's phone.",
                    Nc2Palette.muted,
                    13
                )
                // Clears the last result and bumps scanKey before the scanner appears, so a fresh
                // scan starts.
                Nc2LineButton("Scan their code", Icons.Filled.QrCodeScanner) {
                    result = null
                    scanKey += 1
                    scanning = true
                }
            }

            // A match shows green with a verified icon, and a mismatch shows red.
            result?.let { (success, message) ->
                Nc2Notice(
                    message,
                    if (success) "green" else "red",
                    if (success) Icons.Filled.VerifiedUser else Icons.Filled.ErrorOutline
                )
            }

            // Manual verification toggle.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Nc2Palette.rule, RectangleShape)
                    .padding(14.dp)
            ) {
                // The icon tint and the switch both follow verified from Nc2.peers. A missing peer
                // reads as not verified.
                Icon(
                    Icons.Filled.VerifiedUser, contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (peerState?.verified == true) Nc2Palette.green else Nc2Palette.faint
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Verified",
                    color = Nc2Palette.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The switch has no local state. A change launches setSafetyVerified, and the
                // switch moves only when Nc2.peers reports the new value.
                Switch(
                    checked = peerState?.verified == true,
                    onCheckedChange = { value ->
                        scope.launch { setSafetyVerified(chatId, value) }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = Nc2Palette.green)
                )
            }
        }
}
