package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin

import kotlinx.coroutines.launch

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
    var hasCode by remember { mutableStateOf(Nc2Admin.hasRecoveryCode()) }
    var newCode by remember { mutableStateOf<ByteArray?>(null) }
    var current by remember { mutableStateOf("") }
    var wroteDown by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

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
                            try {
                                // Current is still passed when no code exists yet; it is then
                                // whatever was typed, usually empty.
                                Nc2Admin.establishRecoveryCode(code, current, cipher)
                                hasCode = true
                                newCode = null // only now is it safe to drop
                                done = true
                            } catch (e: Exception) {
                                // Any failure keeps newCode, so the same code can be saved again
                                // without writing down a new one.
                                errorMessage = e.message ?: "Couldn't save that."
                            } finally {
                                // Runs on success and failure, so the button is enabled again
                                // either way.
                                busy = false
                            }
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
