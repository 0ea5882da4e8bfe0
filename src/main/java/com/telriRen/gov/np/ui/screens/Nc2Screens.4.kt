package com.telriRen.gov.np.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2LinkReview
import kotlinx.coroutines.launch

// ---- Link a new device (approver only) ----

@Composable
fun LinkDeviceScreen(router: Router) {
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    val st by Nc2.status.collectAsState()
    // Read once, when the screen is first composed, and passed with every scan. elapsedRealtime is
    // monotonic, so wall-clock changes do not affect it.
    val openedAtMs = remember { SystemClock.elapsedRealtime() }
    var review by remember { mutableStateOf<Nc2LinkReview?>(null) }
    var scanKey by remember { mutableIntStateOf(0) }
    // Defaults to sharing all message history. The user must opt into new-messages-only.
    var historyAll by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // States in order of priority: linked, approval sheet once a code has been reviewed, otherwise
    // scanning.
    Nc2Page("Link a device", { router.go(Screen.LinkedDevices) }) {
        if (!st.approver) {
            Nc2Notice("Only your approving phone can link devices.", "grey", Icons.Filled.Info)
            // Non-approvers see only this notice, not any pending error.
            return@Nc2Page
        }
        if (done) {
            Icon(Icons.Filled.VerifiedUser, null, Modifier.size(36.dp), Nc2Palette.green)
            Nc2Heading("Device linked")
            Nc2Body("The new device can now send and read messages.")
            Nc2InkButton("Done", Icons.Filled.Check) { router.go(Screen.LinkedDevices) }
        } else if (review == null) {
            // Scan the code shown on the new device.
            Nc2Body("Scan the code shown on the new device.", color = Nc2Palette.ink)
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Nc2Palette.ink)) {
                Nc2QrScanner(Modifier.fillMaxSize(), scanKey) { text ->
                    if (!text.startsWith("nc2link:")) {
                        error = "That is not a device link code"
                        scanKey++ // allow an immediate re-scan after a bad code
                        return@Nc2QrScanner
                    }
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
                // This branch runs only when review is non-null. It is a delegated var, so it
                // cannot smart-cast and needs !!.
                Nc2Body("Device: " + Nc2Admin.platformName(review!!.platform), color = Nc2Palette.ink)
                if (review!!.city.isNotBlank()) Nc2Body("Approximate location: ${review!!.city}", color = Nc2Palette.ink)
                Nc2Body("Requested: ${fmtTime(review!!.createdMs)}", color = Nc2Palette.ink)
            }
            Nc2Body("Message history for this device", color = Nc2Palette.ink)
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
                // If the host is not a FragmentActivity, Approve does nothing and busy stays
                // false.
                val a = activity ?: return@Nc2InkButton
                // Captured before authentication so the async completion uses the review that was
                // shown, even if the review state is cleared or replaced meanwhile.
                val r = review!!
                // Disabling the button from here until a callback fires keeps a second tap from
                // starting a second approval.
                busy = true; error = null
                // Linking completes only from the success callback, using the object it hands
                // over. The last callback covers failed or cancelled authentication and shows its
                // message.
                Nc2Auth.run(
                    a, "Approve new device",
                    { Nc2Admin.akDecryptCipher(ctx) },
                    { signing ->
                        scope.launch {
                            // done is set only if approveLink returns without throwing.
                            // busy is reset either way, so a failure leaves the sheet usable for
                            // another try.
                            runCatching {
                                Nc2Admin.approveLink(r, historyAll, signing)
                                done = true
                            }.onFailure { error = it.message ?: "Approval failed" }
                            busy = false
                        }
                    },
                    { busy = false; error = it },
                )
            }
            Nc2LineButton("Deny", Icons.Filled.Close, Nc2Palette.red) {
                val r = review!!
                scope.launch {
                    // A failed denial is not shown. The review is still cleared and the screen
                    // still leaves.
                    runCatching { Nc2Admin.denyLink(r.linkId) }
                    review = null
                    router.go(Screen.LinkedDevices)
                }
            }
        }
        // Shown under whichever state is active, so scan, expiry and approval errors all appear
        // here.
        error?.let { Nc2Notice(it, "red", Icons.Filled.ErrorOutline) }
    }
}
