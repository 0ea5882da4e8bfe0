package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import kotlinx.coroutines.launch

@Composable
private fun GenesisFlow(router: Router) {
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
                onClick = {
                    busyStart(busy)
                    scope.launch {
                        // Any failure is turned into a message and the step stays at 1, so the
                        // same code can be tried again.
                        val outcome = runCatching { Nc2Admin.genesis(rc, activity, ctx) }
                        outcome.onFailure { error.value = explain(it) }
                            .onSuccess { step.intValue = 2 }
                        // Reset after both success and failure so the button becomes usable again.
                        busy.value = false
                    }
                })
            // Completes the setup on this phone without a recovery code
            Nc2LineButton("Skip the recovery code for now",
                onClick = {
                    busyStart(busy)
                    scope.launch {
                        runCatching { Nc2Admin.ensureRegistered(ctx, activity) }
                            .onFailure { error.value = explain(it) }
                            .onSuccess { step.intValue = 2 }
                        busy.value = false
                    }
                })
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
