/*
 * Renders the first-run mail screen. It shows the address the account would get, a list of
 * features, and then one of two endings. An ineligible account sees a banner explaining why, with
 * a button to its profile. An eligible account sees a claim button. The remembered `busy` and
 * `error` states tie the click handler to the rendering: a click sets `busy` and launches
 * `MailRepo.activate` on the composition's coroutine scope. A successful activation refreshes
 * mailboxes and then calls `onActivated`, while a failure writes `error`, which is shown above the
 * button. `Feature` draws one icon row of the list, and `slug` builds the fallback local part.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.mail.MailAccount
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.launch

/** First-run onboarding for mail. Shows the address made from the user's
 *  @handle and lets an eligible account claim it; an ineligible account is
 *  told why and pointed at its profile. */
@Composable
fun MailOnboarding(router: Router, account: MailAccount, onActivated: () -> Unit) {
    // Colour palette for every surface and text on this screen; `Feature` looks the palette up
    // again on its own rather than taking it as a parameter.
    val c = paper()
    val scope = rememberCoroutineScope()
    // While true, the claim button is disabled and shows a spinner instead of its label, so a
    // second tap cannot launch a second activation.
    var busy by remember { mutableStateOf(false) }
    // Holds the last activation failure; null means nothing is shown above the button.
    var error by remember { mutableStateOf<String?>(null) }
    // Derive locally for display.
    val derived = account.address ?: "${slug(router.displayName).ifBlank { "you" }}@mail.example"
    val eligible = account.eligible
    // Only read when the account is ineligible; a null or unrecognised reason falls through to the
    // generic sentence.
    val reasonCopy = when (account.reason) {
        "reserved" -> "Your @handle is reserved and can't be used for mail. Choose a different handle in your profile."
        "bot" -> "This account can't have a mailbox."
        "no_handle" -> "Pick a @handle in your profile first. Your address is made from it."
        else -> "This account can't get a mail address right now."
    }

    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding()) {
        TopAppBar(
            title = { Text("Pro Mail") },
            navigationIcon = { IconButton({ router.go(Screen.Home) }) { Text("‹", fontSize = 24.sp) } },
            actions = { LocalRouter.current?.let { GlobalItems(it, c.ink, false, false) } },
            colors = mailBarColors(c),
        )
        // The body scrolls because the preview card, four feature rows and the action area can
        // exceed the screen height.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Box(
                Modifier.size(84.dp).clip(CircleShape).background(c.greenTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.AlternateEmail, null, Modifier.size(44.dp), tint = c.green)
            }
            Spacer(Modifier.height(20.dp))
            Text("Get your @mail.example address", color = c.ink, fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                "A private mailbox that lives with the rest of your DigiNepal account.",
                color = c.ink2, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(28.dp))
            // Address preview card.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(c.surface).border(1.dp, c.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 22.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Your address", color = c.ink3, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    // Shows the same `derived` string that the claim button repeats, so preview
                    // and button always agree.
                    Text(derived, color = c.green, fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Made from your @handle. If you change your handle, your address follows it.",
                        color = c.ink3, fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Feature(Icons.Filled.Lock, "No passwords to manage",
                "You're signed in with your DigiNepal account. The app never stores a mail password.")
            Feature(Icons.Filled.Shield, "Safer links and senders",
                "Every link is checked before it opens and unverified senders are flagged.")
            Feature(Icons.Filled.Image, "Remote images blocked",
                "Images that can track you only load when you allow them.")
            Feature(Icons.Filled.Storage, "1 GB of storage",
                "Plenty of room for everyday mail and attachments.")

            Spacer(Modifier.height(20.dp))
            // Exactly one of the two endings renders: the banner plus profile button, or the error
            // text plus claim button.
            if (!eligible) {
                Banner(Icons.Filled.Info, "Not available for this account", c.warning, c.warningTint,
                    subtext = reasonCopy)
                Spacer(Modifier.height(12.dp))
                // Sends the user to their profile, where the banner's reason text tells them what
                // to change before returning.
                OutlinedButton({ router.go(Screen.Profile) }, Modifier.fillMaxWidth()) {
                    Text("Open my profile")
                }
            } else {
                // Any previous failure message stays visible until the next tap clears it.
                error?.let {
                    Text(it, color = c.danger, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                }
                // Setting `busy` and clearing `error` happens synchronously in the click, before
                // the coroutine starts, so the spinner appears and the old message disappears on
                // the same frame.
                Button(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            try {
                                // Mailboxes are refreshed before `onActivated` runs, so whatever
                                // screen follows sees the new mailbox. If `activated` comes back
                                // false, neither call happens, no error is set, and the button
                                // simply re-enables.
                                val a = MailRepo.activate()
                                if (a.activated) { MailRepo.refreshMailboxes(); onActivated() }
                            } catch (e: MailApi.MailError) {
                                // Messages from `MailError` are shown verbatim; this branch has no
                                // fallback text.
                                error = e.message
                            } catch (e: Throwable) {
                                // Any other exception shows its own message, or the fixed fallback
                                // when it carries none.
                                error = e.message ?: "Couldn't create your mailbox."
                            }
                            // Reached after success and after either failure, so the button always
                            // re-enables once the coroutine finishes normally.
                            busy = false
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The spinner uses `onGreen` so it stays visible on the button's filled
                    // background.
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = c.onGreen, strokeWidth = 2.dp)
                    else Text("Claim $derived", fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
private fun Feature(icon: ImageVector, title: String, body: String) {
    val c = paper()
    // Top alignment keeps the icon level with the title line when the body text wraps onto several
    // lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.size(22.dp), tint = c.green)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = c.ink2, fontSize = 13.sp)
        }
    }
}

/** The mail local part for a display name: lower case, letters and digits kept, other runs become one dot. */
internal fun slug(displayName: String): String =
    displayName.trim().lowercase().map { if (it.isLetterOrDigit() && it.code < 128) it else '.' }
        .joinToString("").split('.').filter { it.isNotEmpty() }.joinToString(".")
