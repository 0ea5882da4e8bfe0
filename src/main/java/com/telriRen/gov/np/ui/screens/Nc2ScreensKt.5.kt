package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2PeerState

import kotlinx.coroutines.launch

@Composable
fun SafetyNumberScreen(router: Router) {
    val chatId = router.activeChatId
    val scope = rememberCoroutineScope()
    val peers by Nc2.peers.collectAsState()
    val peerState = peers[chatId]
    // Keyed on chatId, so the name and handle reset when another chat is opened and never show the
    // previous contact.
    var contactName by remember(chatId) { mutableStateOf("") }
    var contactHandle by remember(chatId) { mutableStateOf<String?>(null) }
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    var scanKey by remember { mutableIntStateOf(0) }
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var result by resultState

    // Runs again whenever chatId changes. Both calls sit in runCatching, so a failed lookup leaves
    // the fallback name and no handle, and a failed openConversation is ignored.
    LaunchedEffect(chatId) {
        runCatching { Api.userPublic(chatId) }.getOrNull()?.let { account ->
            account.display_name.takeIf { it.isNotBlank() }?.let { contactName = it }
            // Trims the handle, drops one leading "@" and turns an empty result into null, so "
            // @alice" is shown as "@alice" and a blank handle shows no line at all.
            contactHandle = account.handle
                ?.trim()
                ?.removePrefix("@")
                ?.takeIf { it.isNotEmpty() }
        }
        runCatching { Nc2.openConversation(chatId) }
    }

    val digits = Nc2.safetyNumber(chatId)
    val qr = Nc2.safetyQr(chatId)

    Nc2Page("Safety number", { router.go(Screen.Chat) }) {
            // The sentence form ("your contact") and the heading form ("Contact") fall back
            // differently.
            val name = contactName.ifEmpty { "your contact" }
            Nc2Heading(contactName.ifEmpty { "Contact" }, 22)
            contactHandle?.let { handle ->
                Text(
                    "@$handle",
                    color = Nc2Palette.muted,
                    fontSize = 13.sp
                )
            }

            // Either value missing means there is nothing to compare or scan, so only the
            // explanation is shown.
            if (digits == null || qr == null) {
                Nc2Body(
                    "The safety number appears once both of you use secure messaging."
                )
                // Leaves the page body early, skipping the key-change notice, the scanner, the QR
                // code and the verified toggle.
                return@Nc2Page
            }

            // Written as == true because peerState is null when Nc2.peers has no entry for this
            // chat.
            if (peerState?.keyChanged == true) {
                Nc2Notice(
                    "$name's security key changed. Compare the number again.",
                    "amber",
                    Icons.Filled.Warning
                )
            }

            Nc2Body(
                "Compare these numbers with $name in person or on a call you trust. If they match " +
                    "on both phones, mark them as verified."
            )

            // The safety number, framed and split into groups of five digits.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Nc2Palette.ink, RectangleShape)
                    .padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Rows of 20 digits, each split into groups of five with three spaces between
                // them. For example, 40 digits give two rows of four groups.
                digits.chunked(20).forEach { row ->
                    Text(
                        row.chunked(5).joinToString("   "),
                        color = Nc2Palette.ink,
                        fontSize = 17.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 3.dp)
                    )
                }
            }

            if (scanning) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Nc2Palette.ink)
                ) {
                    // scanKey changes on every new scan, so the scanner gets a key it has not been
                    // given before.
                    Nc2QrScanner(Modifier.fillMaxSize(), scanKey) { scanned ->
                        scope.launch {
                            // Scanning stops with the result; a match also marks the contact
                            // verified.
                            verifySafetyNumber(chatId, scanned, contactName.ifEmpty { "your contact" },
                                resultState, scanningState)
                            if (result?.first == true) setSafetyVerified(chatId, true)
                        }
                    }
                }
                Nc2LineButton("Stop scanning") { scanning = false }
            } else {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Nc2QrImage(qr, 220.dp)
                }
                Nc2Body(
                    "Or scan the code on $name's phone.",
                    Nc2Palette.muted,
                    13
                )
                Nc2LineButton("Scan their code", Icons.Filled.QrCodeScanner) {
                    // Clears the last scan's notice before a new attempt.
                    result = null
                    scanKey += 1
                    scanning = true
                }
            }

            result?.let { (success, message) ->
                Nc2Notice(
                    message,
                    if (success) "green" else "red",
                    if (success) Icons.Filled.VerifiedUser else Icons.Filled.ErrorOutline
                )
            }

            // Manual verification toggle.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Nc2Palette.rule, RectangleShape)
                    .padding(14.dp)
            ) {
                Icon(
                    Icons.Filled.VerifiedUser, contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (peerState?.verified == true) Nc2Palette.green else Nc2Palette.faint
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Verified",
                    color = Nc2Palette.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The checked state is read from the Nc2.peers flow, not held locally. The switch
                // moves only after setVerified changes the peer state.
                Switch(
                    checked = peerState?.verified == true,
                    onCheckedChange = { value ->
                        scope.launch { setSafetyVerified(chatId, value) }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = Nc2Palette.green)
                )
            }
        }
}
