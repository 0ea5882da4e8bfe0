/*
 * Ends sign-in by saving the session, then lets the user go on to the Hub or to secure messaging
 * setup. On entry a keyed effect fills router.displayName from the server when nothing set it
 * earlier. It then calls router.persistSession, so the save happens after the lookup. Both buttons
 * only move the router on.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.BtnVariant
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * The last sign-in step, after the code (known account) or the profile (new account): it stores the
 * session with the account's name, offers to set up secure messaging, and goes on to the Hub.
 */
@Composable
fun PassphraseScreen(router: Router) {
    // Keyed on router.userId, so this runs once per signed-in user rather than on each
    // recomposition.
    LaunchedEffect(router.userId) {
        // A known account skips the profile step, so its name comes from the server here.
        if (router.displayName.isEmpty()) {
            // A failed lookup is swallowed by getOrNull. The name then stays empty, and the
            // greeting falls back to the generic line.
            runCatching { Api.userGet(router.userId) }.getOrNull()?.let { router.displayName = it.display_name }
        }
        // Runs after the lookup, whether it succeeded or failed, so the saved session carries a
        // name whenever one could be fetched.
        router.persistSession()
    }
    Column(Modifier.fillMaxSize()) {
        StatusBar()
        AppHeader("Secure your account", trailing = {})
        Column(
            Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // An empty name gives "You're signed in". A name such as "Sita" gives "Welcome, Sita".
            Text(
                if (router.displayName.isEmpty()) "You're signed in" else "Welcome, ${router.displayName}",
                color = Tokens.text, fontSize = Tokens.tH1, fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Secure messaging keeps your chats encrypted with keys that stay on this phone. " +
                    "You can set it up now or later from Settings.",
                color = Tokens.text2, fontSize = 13.sp, lineHeight = 20.sp,
            )
        }
        Column(Modifier.padding(20.dp)) {
            // Either button leaves this screen, so secure messaging setup can be skipped here.
            PrimaryButton("Continue", Icons.AutoMirrored.Filled.ArrowForward) { router.go(Screen.Hub) }
            Spacer(Modifier.height(10.dp))
            PrimaryButton("Set up secure messaging", Icons.Filled.Lock, BtnVariant.Secondary) { router.go(Screen.SecureSetup) }
        }
    }
}
