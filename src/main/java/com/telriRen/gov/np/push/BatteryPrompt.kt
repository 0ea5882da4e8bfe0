/*
 * Shows a signed-in user, on the hub or home screen, a dialog asking to exempt the app from
 * battery optimization, until they answer it once. A LaunchedEffect decides when to raise the
 * local show flag. Confirming, declining or dismissing all store the "asked" flag, and only
 * confirm calls BatteryWhitelist.requestExemption.
 */
package com.telriRen.gov.np.push

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.delay

/**
 * One-time prompt asking the user to exempt the app from battery optimization
 * so incoming calls and messages are not delayed. Shown once after sign-in on
 * the hub or home screen; only the prompt's confirm button launches the system
 * exemption dialog.
 */
@Composable
fun BatteryPrompt(router: Router) {
    val ctx = LocalContext.current
    // Holds the single "asked" flag, which keeps the prompt from returning across launches.
    val prefs = remember { ctx.getSharedPreferences("battery_prompt", Context.MODE_PRIVATE) }
    var show by remember { mutableStateOf(false) }

    // The user id and session token must both be non-empty; if either is empty, the user counts as
    // signed out and gets no prompt.
    val signedIn = router.userId.isNotEmpty() && router.sessionToken.isNotEmpty()

    // The effect restarts when sign-in state or screen changes and cancels a pending delay, so
    // leaving Home within 4 seconds drops that prompt and re-checks on the new screen.
    LaunchedEffect(signedIn, router.screen) {
        if (!signedIn) return@LaunchedEffect
        // This is read on every run, so once any answer stores true, no later run shows the
        // dialog.
        if (prefs.getBoolean("asked", false)) return@LaunchedEffect
        if (!BatteryWhitelist.isExempt(ctx)) {
            // Only prompt on the hub or home screen.
            if (router.screen in setOf(Screen.Hub, Screen.Home)) {
                // The dialog appears only if the user stays on Hub or Home for the full 4000 ms.
                delay(4000)
                show = true
            }
        }
    }

    if (show) {
        AlertDialog(
            onDismissRequest = { prefs.edit().putBoolean("asked", true).apply(); show = false },
            title = { Text(nl("Get calls and messages on time", "कल र सन्देश समयमै पाउनुहोस्", "कॉल और संदेश समय पर पाएँ")) },
            text = {
                Text(
                    nl(
                        "Some phones pause apps in the background to save battery, which can delay incoming calls and messages. You can let DigiNepal skip battery optimisation. You can change this later in your phone's settings.",
                        "केही फोनले ब्याट्री बचाउन पृष्ठभूमिका एप रोक्छन्, जसले आउने कल र सन्देश ढिलो हुन सक्छ। तपाईं DigiNepal लाई ब्याट्री अप्टिमाइजेसनबाट छुट दिन सक्नुहुन्छ। यो पछि फोनको सेटिङमा बदल्न सकिन्छ।",
                        "कुछ फ़ोन बैटरी बचाने के लिए बैकग्राउंड में ऐप रोक देते हैं, जिससे आने वाली कॉल और संदेश देर से आ सकते हैं। आप DigiNepal को बैटरी ऑप्टिमाइज़ेशन से छूट दे सकते हैं। इसे बाद में फ़ोन की सेटिंग्स में बदला जा सकता है।",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    prefs.edit().putBoolean("asked", true).apply()
                    show = false
                    BatteryWhitelist.requestExemption(ctx)
                }) { Text(nl("Continue", "जारी राख्नुहोस्", "जारी रखें")) }
            },
            dismissButton = {
                TextButton(onClick = { prefs.edit().putBoolean("asked", true).apply(); show = false }) {
                    Text(nl("Not now", "अहिले होइन", "अभी नहीं"))
                }
            },
        )
    }
}
