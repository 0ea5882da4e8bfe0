package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.components.GlobalTopBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun Nc2Top(title: String, onBack: () -> Unit) {
    GlobalTopBar(title = title, onBack = onBack)
}

@Composable
private fun Nc2Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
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

private fun fmtTime(ms: Long): String {
    // Zero or negative times give an empty string instead of a 1970 date.
    if (ms <= 0L) return ""
    // A new formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe.
    return SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))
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
