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

@Composable
private fun Nc2Top(title: String, onBack: () -> Unit) {
    GlobalTopBar(title = title, onBack = onBack)
}

@Composable
internal fun Nc2Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Nc2Palette.paper)) {
        Nc2Top(title, onBack)
        // weight(1f) gives the scrolling column the height left under the top bar, and
        // verticalScroll needs that bounded height. Padding comes after the scroll, so it scrolls
        // with the content.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content)
    }
}

internal fun fmtTime(ms: Long): String {
    // Zero or negative times give an empty string instead of a 1970 date.
    if (ms <= 0L) return ""
    // A new formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe.
    return SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))
}

// --- Linked devices ---

private fun linkedDevices(state: MutableState<List<Nc2DeviceRow>>): List<Nc2DeviceRow> = state.value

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
    setLinkedDevicesBusy(busy, true)
    try {
        setLinkedDevices(devices, Nc2Admin.devices())
    } catch (e: Throwable) {
        // On failure the earlier device list is left as it was; only the message changes.
        setLinkedDevicesMessage(message, "Couldn't load your devices")
    }
    // Reached after success and after any caught failure, because the catch swallows every
    // Throwable, so the busy flag is cleared either way.
    setLinkedDevicesBusy(busy, false)
}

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
    val context = LocalContext.current
    // Null when the context is not a FragmentActivity; the save button then does nothing.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    val status by Nc2.status.collectAsState()
    // Read once on first composition and then kept; after a successful save it is set locally
    // rather than queried again.
    val hasCodeState = remember { mutableStateOf(Nc2Admin.hasRecoveryCode()) }
    var hasCode by hasCodeState
    val newCodeState = remember { mutableStateOf<ByteArray?>(null) }
    var newCode by newCodeState
    val currentState = remember { mutableStateOf("") }
    var current by currentState
    var wroteDown by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val doneState = remember { mutableStateOf(false) }
    var done by doneState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState

    // Overwrites the unsaved code's bytes with zeros before leaving, so backing out never leaves a
    // generated code sitting in memory.
    fun leave() { newCode?.fill(0); router.go(Screen.Settings) }

    Nc2Page("Recovery code", onBack = ::leave) {
        if (status.phase != Nc2.Phase.Active) {
            Nc2Body("Secure messaging is not set up on this phone yet."); return@Nc2Page
        }
        if (!status.approver) {
            Nc2Notice("Change the recovery code from your approving phone.", "grey", Icons.Filled.Info); return@Nc2Page
        }
        Icon(
            Icons.Filled.Key,
            contentDescription = null,
            tint = Nc2Palette.green,
            modifier = Modifier.size(32.dp)
        )

        // Checked before the code block, so after saving the code is never drawn again.
        if (done) {
            Nc2Heading("Recovery code saved")
            Nc2Body("Keep the code somewhere safe. Your old code no longer works.")
            Nc2InkButton("Done", Icons.Filled.Check) { router.go(Screen.Settings) }
            return@Nc2Page
        }
        Nc2Heading(if (hasCode) "Your recovery code is set" else "No recovery code yet")
        Nc2Body("The recovery code lets you move secure messaging to a new phone if you lose this one. It is never stored on your devices.")

        // Step 1 - generate and write down.
        var generated = newCode
        if (generated == null) {
            Nc2InkButton(
                if (hasCode) "Replace the recovery code" else "Set up a recovery code",
                Icons.Filled.Key,
            ) { newCode = Nc2Admin.newRecoveryCode(); wroteDown = false }
        } else {
            // Captured here so the save callback works on the same array that is on screen, even
            // if newCode changes later.
            val code = generated
            Box(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Nc2Palette.ink, RectangleShape)
                    .padding(vertical = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    Recovery.rcDisplay(code),
                    color = Nc2Palette.ink,
                    fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Nc2Notice(
                "Write this down now. It is shown only once. " +
                    "Staff will never ask you for it.",
                "amber",
                Icons.Filled.Warning,
            )

            // Replacing an existing code must prove the current one too.
            if (hasCode) {
                Nc2Body("To replace it, type your current recovery code.", color = Nc2Palette.ink)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, Nc2Palette.rule, RectangleShape)
                        .padding(12.dp),
                ) {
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
                        // Drawn in the same Box as the field, so it sits over it and disappears
                        // after the first keystroke.
                        Text(
                            "XXXXX-XXXXX-XXXXX-XXXXX-XXXXXX",
                            color = Nc2Palette.faint,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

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
                // The prompt needs a FragmentActivity; busy stays false, so the button stays
                // usable.
                if (activity == null) return@Nc2InkButton
                // Set before the prompt, so the button is disabled and a second tap cannot start
                // another prompt.
                busy = true; errorMessage = null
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
        // Shown below either step; it stays until the next save attempt clears it.
        errorMessage?.let { message -> Nc2Notice(message, "red", Icons.Filled.ErrorOutline) }
    }
}

/**
 * Exposes Codec's URL-safe base64 encoding as a member-style call on Nc2.
 */
fun Nc2.b64Public(b: ByteArray): String = Codec.b64uEnc(b)

/** The top alarm band and the pending link-request notice. */
@Composable
fun Nc2Overlay(router: Router, modifier: Modifier = Modifier) {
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
            Text(s.detail, color = Nc2Palette.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            Nc2LineButton("Back") { router.go(Screen.Home) }
        }
        // Returning here keeps the link notice and alarm band from drawing over the tombstone.
        return
    }

    // Full-screen link/call/meeting get their own chrome — no alarm band.
    val kioskScreen = router.screen in setOf(
        Screen.LinkDevice, Screen.LinkedDevices, Screen.SecureSetup,
        Screen.Call, Screen.Meeting,
    )
    if (kioskScreen) return

    Column(
        modifier.fillMaxWidth().statusBarsPadding().padding(top = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Copied to a local because a delegated property cannot be smart-cast; the null check
        // below then holds for the whole block.
        val pendingReq = req
        // Only an approver device is offered the link request; others never see it even when one
        // is pending.
        if (pendingReq != null && s.approver) {
            Nc2Notice(
                "A ${Nc2Admin.platformName(pendingReq.platform)} is asking to link to your account. " +
                    "Only approve if it is in front of you right now.",
                tone = "amber",
                icon = Icons.Filled.Devices,
                action = "Review",
            ) { router.go(Screen.LinkDevice) }
        }
        // Only the newest alarm is shown; an empty list draws no alarm notice.
        val latest = alarms.lastOrNull()
        if (latest != null) {
            Nc2Notice(
                latest.text,
                tone = if (latest.red) "red" else "amber",
                icon = Icons.Filled.Shield,
                action = if (latest.action == "devices") "Review" else "Dismiss",
            ) {
                // Dismissed before navigating, so the alarm is cleared whichever button label was
                // shown.
                Nc2.dismissAlarm(latest.id)
                if (latest.action == "devices") router.go(Screen.LinkedDevices)
            }
        }
    }
}

// State readers for the overlay's alarm list and pending link request.
private fun overlayAlarms(state: State<List<Nc2Alarm>>): List<Nc2Alarm> = state.value

/**
 * Reading value during composition records the read, so a new link request recomposes the caller.
 */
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
    // The three callbacks share the type () -> Unit, so swapping remove, suspend and leave would
    // still compile but hand DeviceCard the wrong action.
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

@Composable
internal fun GenesisFlow(router: Router) {
    val ctx = LocalContext.current
    // Null when the context is not a FragmentActivity. It is passed on unchanged to both setup
    // calls.
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    // These are held with remember rather than rememberSaveable, so a recreated activity starts
    // again at step 0 with no code in memory.
    val step = remember { mutableIntStateOf(0) }
    val code = remember { mutableStateOf<ByteArray?>(null) }
    val wroteIt = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Computed once while this screen stays in composition. A blocker that clears later is not
    // picked up until the screen is entered again.
    val blocker = remember { Nc2Admin.approverBlocker(ctx) }

    // Steps: 0 = introduction, 1 = recovery code, anything else = finished
    when (step.intValue) {
        0 -> {
            Icon(Icons.Filled.Lock, null, Modifier.size(36.dp), tint = Nc2Palette.green)
            Nc2Heading("Set up secure messaging on this phone")
            Nc2Body("Your messages will be encrypted on this phone before they leave it. Only your own devices and the devices of the people you write to can open them. The server only relays them.")
            Nc2Body("This phone becomes the one that approves any other device you add later, such as a computer or a new phone.")
            // Continue is offered only when there is no blocker. Each press creates a new recovery
            // code, replacing any earlier one.
            if (blocker != null) Nc2Notice(blocker, tone = "amber", icon = Icons.Filled.Warning)
            else Nc2InkButton("Continue", icon = Icons.AutoMirrored.Filled.ArrowForward,
                onClick = { code.value = Nc2Admin.newRecoveryCode(); step.intValue = 1 })
            Nc2LineButton("Not now", onClick = { router.go(Screen.Hub) })
        }
        1 -> {
            // Step 1 is reached only after Continue has set the code. If the code is ever null
            // here, the composable returns early and skips everything below, including the error
            // notice.
            val rc = code.value ?: return
            Icon(Icons.Filled.Key, null, Modifier.size(32.dp), tint = Nc2Palette.green)
            Nc2Heading("Your recovery code")
            Nc2Body("If you lose this phone, this code lets you take your secure messaging to a new phone. Write it down and keep it somewhere safe. It is shown only once and is never stored on this phone.")
            Box(
                Modifier.fillMaxWidth().border(1.dp, Nc2Palette.ink, RectangleShape)
                    .padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                Text(Recovery.rcDisplay(rc), color = Nc2Palette.ink, fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
            }
            Nc2Notice("Anyone who has this code and your phone number can take over your secure messaging. Staff will never ask you for it.",
                tone = "amber", icon = Icons.Filled.Warning)
            // The whole row toggles, so tapping the label also ticks the box.
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { wroteIt.value = !wroteIt.value }) {
                Checkbox(checked = wroteIt.value, onCheckedChange = { wroteIt.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = Nc2Palette.green))
                Nc2Body("I have written it down", Nc2Palette.ink)
            }
            // Needs the checkbox ticked and no setup already running.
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
            Icon(Icons.Filled.VerifiedUser, null, Modifier.size(36.dp), tint = Nc2Palette.green)
            Nc2Heading("Secure messaging is on")
            Nc2Body("New messages you send from this phone are encrypted. You can check a contact's safety number from the top of any chat.")
            Nc2InkButton("Done", icon = Icons.Filled.Check,
                onClick = {
                    // Wipe the recovery code from memory before leaving
                    code.value?.fill(0)
                    router.go(Screen.Hub)
                })
        }
    }
    // Shown under whichever step is current, since it sits outside the step switch.
    error.value?.let { Nc2Notice(it, tone = "red", icon = Icons.Filled.ErrorOutline) }
}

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
    // Without an activity no prompt can be shown, so nothing changes and no error appears.
    val act = activity ?: return
    genesisFlowSetError(errorState, null)
    writeBusy(busyState, true)
    try {
        // The key must exist before the prompt, because the cipher factory below opens it.
        Nc2Keystore.createAkKey(Nc2Admin.strongBiometric(ctx))
    } catch (e: Throwable) {
        // Clear busy on every failure path so the user can retry.
        writeBusy(busyState, false)
        genesisFlowSetError(errorState, "This phone's secure hardware refused to create the approval key")
        return
    }
    Nc2Auth.run(
        act,
        "Set up secure messaging",
        { Nc2Keystore.akCipher(encrypt = true) },
        { cipher -> onCipherReady(scope, genesisForCallback, step, errorState, busyState, cipher) },
        { message ->
            writeBusy(busyState, false)
            genesisFlowSetError(errorState, message)
        }
    )
}

private fun onCipherReady(
    scope: CoroutineScope,
    bs: ByteArray?,
    step: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    cipher: Cipher
) {
    scope.launch {
        // Genesis seals the approval key with the authenticated cipher; the finished step is
        // reached only when it succeeds.
        genesisFlowFinish(cipher, bs, step, error, busy)
    }
}

private fun onBiometricSuccess(
    c: ByteArray,
    activity: FragmentActivity?,
    ctx: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    step: MutableIntState
) {
    // Copy the bytes so that later changes to the caller's array cannot alter what gets bound.
    val bs = c.copyOf()
    genesisFlowFinish(activity, ctx, error, busy, scope, step, bs)
}

private fun onDismissRequest(
    busy: MutableState<Boolean>,
    activity: FragmentActivity?,
    ctx: Context,
    error: MutableState<String?>,
    scope: CoroutineScope,
    step: MutableIntState
) {
    // Ignored while busy, so a dismiss during a running setup cannot start a second key creation
    // and prompt.
    if (!readBusy(busy)) {
        genesisFlowFinish(activity, ctx, error, busy, scope, step, null)
    }
}

@Composable
fun LinkedDevicesScreen(router: Router) {
    val ctx = LocalContext.current
    // Nc2Auth needs a FragmentActivity. When the context is not one, remove taps do nothing.
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    val status by Nc2.status.collectAsState()
    val linkRequest by Nc2.linkRequest.collectAsState()
    // The states themselves go to the remove, suspend and leave helpers.
    val devicesState = remember { mutableStateOf<List<Nc2DeviceRow>>(emptyList()) }
    var devices by devicesState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmingLeaveState = remember { mutableStateOf(false) }
    var confirmingLeave by confirmingLeaveState

    // Clears the old error first. On failure the previous device list stays on screen.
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

    // Keyed on the phase, so the list loads again each time setup becomes Active. In any other
    // phase, loading is cleared because it starts as true and would otherwise stay stuck.
    LaunchedEffect(status.phase) {
        if (status.phase == Nc2.Phase.Active) reload() else loading = false
    }

    Nc2Page("Linked devices", onBack = { router.go(Screen.Settings) }) {
        if (status.phase != Nc2.Phase.Active) {
            Nc2Body("Secure messaging is not set up on this phone yet.")
            Nc2InkButton("Set up secure messaging", icon = Icons.Filled.Lock) { router.go(Screen.SecureSetup) }
            // Stops here, so nothing below the setup prompt is drawn until the phase is Active.
            return@Nc2Page
        }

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

        if (status.approver) {
            Nc2InkButton("Link a device", icon = Icons.Filled.QrCodeScanner) { router.go(Screen.LinkDevice) }
        } else {
            Nc2Notice(
                "Link and remove devices from your approving phone.",
                tone = "grey",
                icon = Icons.Filled.Info,
            )
        }

        // The old list is still drawn below while a reload runs.
        if (loading) Nc2Body("Loading…")

        // Only the approving phone can remove devices, and never itself. This phone leaves through
        // the confirmation below.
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
                            // The cipher comes from the user passing the auth prompt. The list
                            // reloads only if removal succeeds.
                            scope.launch { removeLinkedDevice(device, cipher, loadingState, devicesState, errorState) }
                        },
                        onErr = { error = it },
                    )
                },
                onSuspend = { scope.launch { suspendLinkedDevice(device, loadingState, devicesState, errorState) } },
                onLeave = { confirmingLeave = true },
            )
        }

        // Nothing is removed until the user taps Remove on this notice.
        if (confirmingLeave) {
            Nc2Notice(
                "Remove this phone from your account? Its secure messaging keys " +
                    "will be deleted. Messages stay on your other devices.",
                tone = "red",
                icon = Icons.Filled.Warning,
                action = "Remove",
            ) { scope.launch { leaveLinkedDevices(ctx, router, confirmingLeaveState, errorState) } }
        }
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
        3 -> Icons.Filled.Language
        4 -> Icons.Filled.Computer
        else -> Icons.Filled.PhoneAndroid
    }
    Column(Modifier.fillMaxWidth().border(1.dp, Nc2Palette.rule, RectangleShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(22.dp), tint = Nc2Palette.ink)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank label falls back to the platform name, so the title line is never empty.
                Text(row.label.ifBlank { Nc2Admin.platformName(row.platform) },
                    color = Nc2Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    buildString {
                        append(Nc2Admin.platformName(row.platform))
                        if (row.self) append(" · This device")
                        // Last seen is skipped for the current device and when lastSeenMs is zero
                        // or less, so an unset time never shows as a date.
                        if (row.lastSeenMs > 0 && !row.self) append(" · Last seen ${fmtTime(row.lastSeenMs)}")
                    },
                    color = Nc2Palette.muted, fontSize = 12.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (row.approver) Badge("Approver", Nc2Palette.green)
            if (row.platform == 3) Badge("Web", Nc2Palette.muted)
            if (row.state == "suspended_owner") Badge("Suspended", Nc2Palette.red)
            if (row.state == "pending") Badge("Waiting for approval", Nc2Palette.amber)
        }
        if (row.listed) {
            // An hfMs of zero means the device gets the whole history; any other value is shown as
            // the start time.
            Text("Added ${fmtTime(row.addedMs)} · History: ${if (row.hfMs == 0L) "All" else "From ${fmtTime(row.hfMs)}"}",
                color = Nc2Palette.faint, fontSize = 12.sp)
        }
        if (canAct) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Approver rows and rows that are not listed never get a Remove button.
                if (!row.approver && row.listed) {
                    // With weight(1f) the buttons share the row evenly when both are shown.
                    Nc2LineButton("Remove", Icons.Filled.Delete, Nc2Palette.red, Modifier.weight(1f), onRemove)
                }
                // Suspend is offered only for "active" rows, so suspended and pending devices show
                // no Suspend button.
                if (row.state == "active") {
                    Nc2LineButton("Suspend", Icons.Filled.Block, Nc2Palette.ink, Modifier.weight(1f), onSuspend)
                }
            }
        }
        // The leave button depends only on row.self, not on canAct, so a user without action
        // rights can still remove their own device.
        if (row.self) {
            Nc2LineButton("Remove this device", Icons.AutoMirrored.Filled.Logout, Nc2Palette.red,
                onClick = onLeave)
        }
    }
}
