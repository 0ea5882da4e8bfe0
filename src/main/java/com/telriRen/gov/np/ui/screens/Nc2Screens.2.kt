package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.platform.LocalContext
import com.telriRen.gov.np.Screen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Linking this phone as a new device: shows a QR code, follows the link state
// until it is approved or ends, and offers cancel.
@Composable
private fun LinkAsNewDeviceFlow(router: Router) {
    var session by remember { mutableStateOf<Nc2LinkSession?>(null) }
    var state by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val updates by Nc2.linkUpdates.collectAsState()
    var finishing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Icon(Icons.Filled.PhonelinkLock, null, Modifier.size(36.dp), tint = Nc2Palette.green)
    Nc2Heading("Approve this device from your phone")
    Nc2Body("Your account already uses secure messaging on another phone. " +
        "Approve this phone from there to send and read messages.")

    val s = session
    if (s == null) {
        Nc2InkButton("Show code", Icons.Filled.QrCode) {
            // Clears the previous error before a new attempt.
            error = null
            scope.launch {
                // On failure the session stays null, so the button remains for another try.
                runCatching {
                    val ns = Nc2Admin.startLink()
                    session = ns; state = "pending"
                }.onFailure { error = it.message }
            }
        }
    } else {
        Box(Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center) {
            Nc2QrImage(s.qr, size = 240.dp)
        }
        Nc2Body("On your other phone open Settings, then Linked devices, then " +
            "Link a device, and scan this code.", color = Nc2Palette.ink)
        Nc2Notice("Only scan this with your own phone. Staff will never ask you " +
            "to scan a code or read out digits.",
            tone = "amber", icon = Icons.Filled.Warning)

        // Pending and any unrecognised state show the waiting text.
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
                // Stops polling once Cancel has cleared or replaced the session, or the state is
                // terminal; the identity check compares against the session this effect was
                // started for.
                if (session !== s || setOf("denied", "expired", "cancelled").contains(state)) return@LaunchedEffect
                // A pushed update for this link id wins; only when none has arrived is the state
                // fetched directly.
                state = updates[Nc2.b64Public(s.linkId)] ?: Nc2Admin.linkState(s)
                // Only approved or consumed leaves the loop to finish; finishing keeps a second
                // completion from starting while one runs.
                if ((state == "approved" || state == "consumed") && !finishing) break
                delay(2500)
            }
            finishing = true
            // A failed completion shows its message, and finishing is reset either way.
            runCatching { Nc2Admin.completeLink(s) }
                .onFailure { error = it.message }
            finishing = false
        }
        Nc2LineButton("Cancel") {
            scope.launch {
                // The session is cleared even if cancelling fails, so the Show code button
                // returns.
                runCatching { Nc2Admin.cancelLink(s) }
                session = null; state = "cancelled"
            }
        }
    }

    Nc2Body("No other phone? Contact your administrator to reset secure " +
        "messaging for your account.", color = Nc2Palette.faint, size = 12)
    error?.let { Nc2Notice(it, tone = "red", icon = Icons.Filled.ErrorOutline) }
}

@Composable
fun SecureSetupScreen(router: Router) {
    // Each status change recomposes the screen, so it moves between phases without navigating.
    val status by Nc2.status.collectAsState()

    Nc2Page("Secure messaging", { router.go(Screen.Hub) }) {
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
                val ctx = LocalContext.current
                // The context is read during composition because LocalContext cannot be read
                // inside the click lambda. Retrying restarts Nc2 for the current user.
                Nc2InkButton("Try again", Icons.Filled.Refresh) { Nc2.start(ctx, router.userId) }
            }
            else -> {
                Nc2Heading("Connecting securely…")
                Nc2Body("Checking this phone's keys with the server.")
            }
        }
    }
}
