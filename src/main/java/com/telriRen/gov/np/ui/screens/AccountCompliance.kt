/*
 * Builds the Compose UI for the sign-in legal notice and for the settings block of support, legal
 * and account-deletion rows. SupportLegalAndDeletionRows draws four ComplianceRow entries: three
 * open fixed web pages through LinkRouter, and the fourth sets a remembered flag that puts
 * DeleteAccountDialog on screen. The dialog keeps its own typed text, busy flag and error message.
 * Its confirm button works only when the trimmed input equals the phrase and no request is
 * running. Confirming starts a coroutine that calls the server, falling back to a POST on 404 or
 * 405, then dismisses the dialog and asks the router to clear the session.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

import kotlinx.coroutines.launch

/** Sign-in terms/privacy notice. */
@Composable
fun SignInTermsNotice() {
    // The context is read during composition so that the click lambdas below can pass it to
    // LinkRouter.open when they run later.
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            nl("By continuing you agree to the Terms of Use and Privacy Policy. DigiNepal has no tolerance for objectionable content or abusive users.",
                "जारी राखेर तपाईं प्रयोगका सर्त र गोपनीयता नीतिमा सहमत हुनुहुन्छ। आपत्तिजनक सामग्री वा दुर्व्यवहार गर्ने प्रयोगकर्तालाई DigiNepal मा कुनै सहनशीलता छैन।",
                "जारी रखकर आप उपयोग की शर्तों और गोपनीयता नीति से सहमत होते हैं। आपत्तिजनक सामग्री या दुर्व्यवहार करने वाले उपयोगकर्ताओं के प्रति DigiNepal में कोई सहनशीलता नहीं है।"),
            color = Tokens.text3,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
        )
        // The two links sit side by side, 16dp apart, centred under the notice by the column's
        // horizontal alignment.
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            LinkText(
                nl("Terms of Use", "प्रयोगका सर्त", "उपयोग की शर्तें"),
                onClick = { LinkRouter.open(ctx, TERMS_URL) },
            )
            LinkText(
                nl("Privacy Policy", "गोपनीयता नीति", "गोपनीयता नीति"),
                onClick = { LinkRouter.open(ctx, PRIVACY_URL) },
            )
        }
    }
}

/**
 * Shared by the sign-in notice and the delete dialog. Because clickable comes before padding, the
 * 4dp vertical padding lies inside the touch area, so the tappable strip is 8dp taller than the
 * text.
 */
@Composable
private fun LinkText(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Tokens.info,
        fontSize = 11.5.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable { onClick() }
            .padding(vertical = 4.dp),
    )
}

/**
 * The Support & legal rows + destructive delete-account button.
 */
@Composable
fun SupportLegalAndDeletionRows(router: Router) {
    val ctx = LocalContext.current
    // The dialog is composed only while this is true. Dismissing it removes the dialog from
    // composition, so its remembered typed text, busy flag and error start fresh the next time it
    // opens.
    var confirmDelete by remember { mutableStateOf(false) }
    if (confirmDelete) {
        DeleteAccountDialog(router, onDismiss = { confirmDelete = false })
    }
    Column {
        // The subtitle shows a contact address as plain text, but tapping the row opens the
        // support page rather than that address.
        ComplianceRow(
            icon = Icons.Filled.Info,
            title = nl("Help & support", "सहयोग", "सहायता"),
            subtitle = "hello@portal.example",
            onClick = { LinkRouter.open(ctx, SUPPORT_URL) },
        )
        ComplianceRow(
            icon = Icons.Filled.Shield,
            title = nl("Privacy policy", "गोपनीयता नीति", "गोपनीयता नीति"),
            subtitle = nl("How DigiNepal handles your data",
                "DigiNepal ले तपाईंको डाटा कसरी राख्छ",
                "DigiNepal आपका डेटा कैसे संभालता है"),
            onClick = { LinkRouter.open(ctx, PRIVACY_URL) },
        )
        ComplianceRow(
            icon = Icons.Filled.Description,
            title = nl("Terms of use", "प्रयोगका सर्त", "उपयोग की शर्तें"),
            subtitle = nl("The rules for using DigiNepal",
                "DigiNepal प्रयोगका नियम",
                "DigiNepal उपयोग के नियम"),
            onClick = { LinkRouter.open(ctx, TERMS_URL) },
        )
        // This is the only row built with danger = true, which tints its icon and title with the
        // danger colour. Tapping it opens the confirmation dialog and makes no request by itself.
        ComplianceRow(
            icon = Icons.Filled.Delete,
            title = nl("Delete account", "खाता मेटाउनुहोस्", "खाता हटाएँ"),
            subtitle = nl("Permanently delete your profile, posts and files",
                "प्रोफाइल, पोस्ट र फाइल स्थायी रूपमा मेटाउनुहोस्",
                "प्रोफ़ाइल, पोस्ट और फ़ाइलें स्थायी रूप से हटाएँ"),
            danger = true,
            onClick = { confirmDelete = true },
        )
    }
}

/**
 * Server-confirmed account deletion. Typing `DELETE` enables the
 * destructive action, which calls `DELETE /v1/users/me` (on 404/405 it
 * falls back to `POST /v1/users/me/delete`); on failure it shows the
 * localized “try again / use web” error.
 */
@Composable
private fun DeleteAccountDialog(router: Router, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // This holds the raw text from the field. It is compared after trimming, so "DELETE " with a
    // trailing space still enables the button, but "delete" does not, because the match is
    // case-sensitive.
    var typed by remember { mutableStateOf("") }
    // While busy is true, the field, the Cancel button, the confirm button and outside-tap
    // dismissal are all disabled. This stops a second request or a dismissal while a call is in
    // flight.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are tied to the dialog's place in composition.
    val scope = rememberCoroutineScope()
    val phrase = "DELETE"
    // Back presses and outside taps are ignored while busy, so the dialog cannot vanish in the
    // middle of a request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                nl("Delete account", "खाता मेटाउनुहोस्", "खाता हटाएँ"),
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    nl("This permanently deletes your DigiNepal account, profile, posts, listings and files, and signs out every device. It cannot be undone.",
                        "यसले तपाईंको DigiNepal खाता, प्रोफाइल, पोस्ट, सूची र फाइलहरू स्थायी रूपमा मेटाउँछ र सबै यन्त्रबाट साइन आउट गर्छ। यो फिर्ता गर्न सकिँदैन।",
                        "इससे आपका DigiNepal खाता, प्रोफ़ाइल, पोस्ट, लिस्टिंग और फ़ाइलें स्थायी रूप से हट जाएँगी और हर डिवाइस से साइन आउट हो जाएगा। इसे वापस नहीं किया जा सकता।"),
                    fontSize = 13.sp,
                )
                Text(
                    nl("Type $phrase to confirm.",
                        "पुष्टि गर्न $phrase टाइप गर्नुहोस्।",
                        "पुष्टि के लिए $phrase टाइप करें।"),
                    color = Tokens.text2,
                    fontSize = 12.sp,
                )
                // Each edit clears any earlier error, so a stale failure message disappears as
                // soon as the user types again.
                OutlinedTextField(
                    value = typed,
                    onValueChange = {
                        typed = it
                        error = null
                    },
                    enabled = !busy,
                    singleLine = true,
                )
                // The error text appears only after a failed attempt. It is placed above the
                // web-deletion link, which offers the alternative route.
                error?.let {
                    Text(it, color = Tokens.danger, fontSize = 12.sp)
                }
                // Opens the web deletion page without touching busy or typed, so it stays usable
                // even when the typed phrase does not match.
                LinkText(
                    nl("Delete account on the web",
                        "वेबबाट खाता मेटाउनुहोस्",
                        "वेब पर खाता हटाएँ"),
                    onClick = { LinkRouter.open(ctx, DELETE_WEB_URL) },
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && typed.trim() == phrase,
                onClick = {
                    busy = true
                    scope.launch {
                        // The outer try wraps both possible requests, so a failure of either one
                        // ends in the same catch. busy was already set to true before the launch,
                        // so the button is disabled at once.
                        try {
                            // Only an Api.ServerError with code 404 or 405 leads to the POST
                            // fallback. For example, if DELETE returns 405, the POST is sent, and
                            // if that POST then fails, its exception goes to the outer catch. Any
                            // other server code, such as 500, is rethrown and never reaches the
                            // fallback.
                            try {
                                Api.rawJson("DELETE", "/v1/users/me")
                            } catch (e: Api.ServerError) {
                                if (e.code == 404 || e.code == 405) {
                                    Api.rawJson("POST", "/v1/users/me/delete")
                                } else throw e
                            }
                            // These two steps run only when one of the requests returned without
                            // throwing. The dialog is dismissed first, and then the router is
                            // asked to clear the session.
                            onDismiss()
                            router.clearSession()
                        } catch (e: Throwable) {
                            // Any Throwable ends here, not only a server error, and every case
                            // shows the same message. The message names the web deletion route as
                            // the alternative.
                            error = nl("Couldn't delete the account. Check your connection and try again, or use portal.example/delete-account.",
                                "खाता मेटाउन सकिएन। इन्टरनेट जाँचेर फेरि प्रयास गर्नुहोस्, वा portal.example/delete-account प्रयोग गर्नुहोस्।",
                                "खाता नहीं हटा। कनेक्शन जाँचकर फिर से प्रयास करें, या portal.example/delete-account का उपयोग करें।")
                        } finally {
                            // This runs on both success and failure, so the dialog becomes
                            // editable again after an error and the user can retry.
                            busy = false
                        }
                    }
                },
            ) {
                // While busy is true, the button shows an ellipsis in place of its label. The
                // label keeps the danger colour even when the button is disabled.
                Text(
                    if (busy) "…" else nl("Delete", "मेटाउनुहोस्", "हटाएँ"),
                    color = Tokens.danger,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Cancel calls the same onDismiss as a successful deletion. The parent then hides
                // the dialog by resetting its flag.
                Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें"))
            }
        },
    )
}

/**
 * One tappable settings row: a tinted icon in a 34dp circular tile, a title over a subtitle, and a
 * trailing chevron, with a divider underneath. The danger flag changes only the icon and title
 * colours.
 */
@Composable
private fun ComplianceRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Column {
        // Because clickable comes before padding, the whole padded, full-width row responds to
        // taps, not just its text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Tokens.bgTile),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so accessibility services are left to read
                // the title and subtitle text instead.
                Icon(
                    icon, contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = if (danger) Tokens.danger else Tokens.text2,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the text column take all the width left over after the tile and
            // spacer, which keeps the chevron at the row's end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (danger) Tokens.danger else Tokens.text,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(subtitle, color = Tokens.text2, fontSize = 11.5.sp)
            }
            Icon(
                Icons.Filled.ChevronRight, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Tokens.text3,
            )
        }
        // Every row draws its own divider, including the last one in the list.
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    }
}

/**
 * These addresses are shared by the sign-in notice, the settings rows and the delete dialog, so
 * each one has to be changed in only one place.
 */
private const val PRIVACY_URL = "https://portal.example/privacy"
private const val TERMS_URL = "https://portal.example/terms"
private const val SUPPORT_URL = "https://portal.example/support"
private const val DELETE_WEB_URL = "https://portal.example/delete-account"
