package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2DeviceRow
import kotlinx.coroutines.launch

@Composable
fun LinkedDevicesScreen(router: Router) {
    val ctx = LocalContext.current
    // Nc2Auth needs a FragmentActivity. When the context is not one, remove taps do nothing.
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    val status by Nc2.status.collectAsState()
    val linkRequest by Nc2.linkRequest.collectAsState()
    var devices by remember { mutableStateOf<List<Nc2DeviceRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmingLeave by remember { mutableStateOf(false) }

    // Clears the old error first. On failure the previous device list stays on screen.
    suspend fun reload() {
        loading = true
        error = null
        try {
            devices = Nc2Admin.listDevices()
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
                actionLabel = "Review",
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
                canRemove = status.approver && !device.self,
                onRemove = {
                    if (activity == null) return@DeviceCard
                    error = null
                    Nc2Auth.run(
                        activity, "Remove device",
                        cipherFactory = { Nc2Admin.akDecryptCipher(ctx) },
                        onSuccess = { cipher ->
                            scope.launch {
                                // The cipher comes from the user passing the auth prompt. The list
                                // reloads only if removal succeeds.
                                val result = Nc2Admin.removeDevice(device.kid, cipher)
                                result.onSuccess { reload() }
                                // Falls back to fixed text when the failure has no message.
                                result.onFailure { error = it.message ?: "Couldn't remove that device." }
                            }
                        },
                        onError = { error = it },
                    )
                },
                onConfirm = { scope.launch { runCatching { Nc2Admin.confirmDevice(device.kid) }; reload() } },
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
                actionLabel = "Remove",
            ) { scope.launch { removeThisPhone(ctx, router, { confirmingLeave = it }, { error = it }) } }
        }
        error?.let { Nc2Notice(it, tone = "red", icon = Icons.Filled.ErrorOutline) }
    }
}
