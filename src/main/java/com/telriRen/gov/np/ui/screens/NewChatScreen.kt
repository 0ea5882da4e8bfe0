/*
 * Lets the user find another person by typed text and open a chat with them. The text field writes
 * q. Each change of q restarts a keyed effect that waits 250 ms and asks Api.searchUsers for the
 * trimmed text. It then stores the hits, minus the signed-in user, or an error message. The list
 * draws those hits, and tapping a row hands that user's id to router.openChat. The back button
 * returns to Screen.Home.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.AvatarCircle
import com.telriRen.gov.np.ui.components.IconBtn
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.delay

/** New chat: search people by name or handle and open a chat with the one tapped. */
@Composable
fun NewChatScreen(router: Router) {
    // The raw typed text. It keys the search effect below, so every keystroke restarts that
    // effect.
    var q by remember { mutableStateOf("") }
    // Holds the last successful result. A failed search leaves it unchanged, so the list keeps the
    // earlier hits instead of going empty.
    var hits by remember { mutableStateOf<List<Api.PersonHit>>(emptyList()) }
    // Shown above the list while non-null. A later successful search sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    // Search as the user types, after a short pause.
    LaunchedEffect(q) {
        // LaunchedEffect cancels the running block when q changes, so a key pressed within 250 ms
        // of the previous one drops the earlier search before it reaches the network. For example,
        // typing "ram" quickly sends one request for "ram", not three.
        delay(250)
        // Trimming makes "  ram " and "ram" the same search. On success the signed-in user's own
        // id is filtered out, so they never appear as someone to chat with.
        runCatching { Api.searchUsers(q.trim()) }
            .onSuccess { found -> hits = found.filter { it.user_id != router.userId }; error = null }
            .onFailure { error = nl("Couldn't search. Try again", "खोज्न सकिएन। फेरि प्रयास गर्नुहोस्") }
    }
    Column(Modifier.fillMaxSize().background(Tokens.bgScreen)) {
        AppHeader(
            title = nl("New chat", "नयाँ च्याट", "नई चैट"),
            leading = { IconBtn(Icons.AutoMirrored.Filled.ArrowBack, Tokens.text) { router.go(Screen.Home) } },
        )
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp).fillMaxWidth().height(44.dp)
                .clip(RoundedCornerShape(999.dp)).background(Tokens.bgTile)
                .border(0.5.dp, Tokens.border, RoundedCornerShape(999.dp)).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = Tokens.text2)
            Box(Modifier.weight(1f).padding(start = 10.dp)) {
                // The hint sits in the same Box as the field and is drawn only while q is empty.
                // BasicTextField draws no hint of its own.
                if (q.isEmpty()) Text(nl("Search people", "मानिस खोज्नुहोस्", "लोग खोजें"), color = Tokens.text2, fontSize = 15.sp)
                BasicTextField(
                    value = q, onValueChange = { q = it }, singleLine = true,
                    textStyle = TextStyle(color = Tokens.text, fontSize = 15.sp),
                    cursorBrush = SolidColor(Tokens.accent), modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The error sits between the field and the list. The list below still shows the last good
        // hits.
        error?.let { Text(it, color = Tokens.danger, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by user_id, so ids must be unique within one result; LazyColumn
            // rejects duplicate keys.
            items(hits, key = { it.user_id }) { hit ->
                Row(
                    Modifier.fillMaxWidth().clickable { router.openChat(hit.user_id) }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When the server sends no initials, this uses the first letter of the display
                    // name, upper-cased. For example, "sita" gives "S".
                    AvatarCircle(hit.initials.ifEmpty { hit.display_name.take(1).uppercase() })
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank display name falls back to the user id, so the row is never
                        // nameless.
                        Text(hit.display_name.ifBlank { hit.user_id }, color = Tokens.text, fontSize = Tokens.tBody, fontWeight = FontWeight.Medium)
                        // Shows exactly one leading @ whether or not the server already sent one:
                        // "ram" and "@ram" both become "@ram". A null or blank handle hides the
                        // line.
                        hit.handle?.takeIf { it.isNotBlank() }?.let { Text("@" + it.removePrefix("@"), color = Tokens.text2, fontSize = Tokens.tSub) }
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
            }
        }
    }
}
