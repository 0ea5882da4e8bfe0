package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin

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
