/*
 * Builds the chats home screen: a top bar with overflow actions, a search box, filter pills and a
 * lazy conversation list, with a bottom nav below. HomeScreen loads rows from Chats into
 * remembered state and reloads them when the user or Connections.version changes. It hides chats
 * that ChatSafety marks as requests or restricted, and applies the chosen pill before handing rows
 * to HomeScreenItemsContent. Requests get their own bar, which shares one boolean state with the
 * dialog it opens. ChatRow is the shared row layout, AiAvatar and IconAvatar draw the round avatar
 * tiles, and HomeSearchBar passes a trimmed query back to the screen, which opens a web search
 * pane.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Chats
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.BarButton
import com.telriRen.gov.np.ui.components.BottomNav
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.theme.Tokens

import java.net.URLEncoder

// ── Chats home: top bar, search box, filter pills and the conversation list.

@Composable
fun HomeScreen(router: Router) {
    // These English strings are used as the pill state, as the l10n keys for the labels, and as
    // the cases matched in the list filter below, so all three must use the same spelling. "All"
    // is not matched by name; it falls to the else branch.
    val filters = listOf("All", "Direct", "Groups", "Bots")
    var filter by remember { mutableStateOf("All") }
    // A snapshot state list, so clear and addAll in the effect below recompose the LazyColumn;
    // remember keeps it across recompositions.
    val rows = remember { mutableStateListOf<ChatRowModel>() }
    // Guards the first-run empty state: rows.all on an empty list returns true, so without this
    // flag the contacts item would appear before the first load finished.
    var loaded by remember { mutableStateOf(false) }

    // Load the merged chat list; reload when the user or Connections.version changes.
    LaunchedEffect(router.userId, Connections.version) {
        // Replaces the whole list on each key change. loaded is only ever set to true, so later
        // reloads never bring back the pre-load state.
        rows.clear(); rows.addAll(Chats.merged(router.userId)); loaded = true
    }

    // Refresh the chat safety state (message requests / restricted chats).
    LaunchedEffect(router.userId) { ChatSafety.refresh() }
    // The state object itself is handed to HomeScreenRequestsItem so that item can open the
    // dialog; showRequests below delegates to the same object, so both sides see one value.
    val showRequestsState = remember { mutableStateOf(false) }
    var showRequests by showRequestsState
    // Read once per composition and passed to every visible row together with now.
    val safetyVersion = ChatSafety.version
    val now = ChatSafety.clock // read here so the list recomposes on each tick

    // Localize the large "Chats" title.
    val title = nl("Chats", "च्याट", "चैट")
    val subtitle = l10n("Encrypted · Made in Nepal")

    // The five top actions. "People" opens Requests when requests are pending, otherwise Find.
    val reqCount = Connections.requestCount
    // The count is baked into the overflow label when the screen composes, e.g. 3 pending gives
    // "People (3 requests)".
    val peopleLabel = if (reqCount > 0)
        nl("People ($reqCount requests)", "मानिसहरू ($reqCount अनुरोध)", "लोग ($reqCount अनुरोध)")
    else nl("People", "मानिसहरू", "लोग")
    val actions = listOf(
        TopAction(Icons.Filled.Mail, nl("Mail", "मेल", "मेल")) { router.openMail() },
        TopAction(Icons.Filled.Campaign, nl("Feed", "फिड", "फ़ीड")) { router.go(Screen.Status) },
        TopAction(Icons.Filled.History, nl("Call history", "कल इतिहास", "कॉल इतिहास")) {
            router.go(Screen.CallHistory)
        },
        TopAction(Icons.Filled.Search, nl("Find people", "मानिस खोज्नुहोस्", "लोग खोजें")) {
            router.openPeople(PeopleTab.Find)
        },
        TopAction(Icons.Filled.Group, peopleLabel) {
            // Reads requestCount again at tap time rather than using reqCount, so the tab chosen
            // matches the count when the user taps, not when the label was built.
            router.openPeople(if (Connections.requestCount > 0) PeopleTab.Requests else PeopleTab.Find)
        }
    )

    // Order matters: the list takes weight(1f), so it fills whatever height the bars above leave
    // and BottomNav stays pinned to the bottom.
    Column(modifier = Modifier.fillMaxSize()) {
        GlobalTopBar(
            title = title,
            subtitle = subtitle,
            overflow = actions,
            // Edit glyph → new chat.
            actions = { tint ->
                BarButton(Icons.Filled.Edit,
                    nl("New chat", "नयाँ च्याट", "नई चैट"),
                    tint) { router.go(Screen.NewChat) }
            }
        )

        // Search box — a query opens the web search page in a web pane.
        HomeSearchBar { q ->
            val enc = URLEncoder.encode(q, "UTF-8")
            // A blank query opens the bare search URL with no q parameter. Otherwise the query is
            // form-encoded first, so "kathmandu weather" becomes q=kathmandu+weather.
            router.openWebPane(
                if (q.isBlank()) "https://search.example/search"
                else "https://search.example/search?q=$enc", "Search")
        }

        // Filter pills — lifted tiles with comfortable padding + rounded tap targets.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping a pill writes filter, which recomposes this row and reruns the visible
            // filter in the list.
            filters.forEach { f ->
                val on = f == filter
                // A radius of 999.dp is far more than half the pill's height, so the corners clamp
                // into a full capsule. The unselected pill keeps a transparent border so its size
                // does not change when selected.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (on) Tokens.bgTile else Color.Transparent)
                        .border(
                            0.5.dp,
                            if (on) Tokens.border else Color.Transparent,
                            RoundedCornerShape(999.dp)
                        )
                        .clickable { filter = f }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // Only the label is localized; the state keeps the English key the filter
                    // compares against.
                    Text(
                        l10n(f),
                        color = if (on) Tokens.text else Tokens.text2,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        // Hairline rule separating the pills from the list.
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)

        // Conversation list — flat, hairline-divided rows.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Jhalak sits above Notes.
            item(key = "jhalak-strip") { HomeScreenJhalakItem(router) }
            // Notes — a compact strip above the chat list.
            item(key = "notes-strip") { HomeScreenNotesItem(router) }
            // Workspace strip, below Notes.
            item(key = "workspace-strip") { HomeScreenWorkspaceItem(router) }

            // Message requests bar — folds strangers' DMs out of the main list.
            val requestCount = ChatSafety.requests.size
            // The bar is emitted only while ChatSafety has pending requests; with none, the item
            // and its key leave the list.
            if (requestCount > 0) {
                item(key = "message-requests") {
                    // Receives the shared state so the bar can set showRequests and open the
                    // dialog below.
                    HomeScreenRequestsItem(requestCount, showRequestsState)
                }
            }

            // Normal inbox = accepted + not restricted chats.
            val visible = rows.filter { r ->
                val m = ChatSafety.metaFor(r.peerId)
                // With no metadata (m null), both checks are false and the chat stays visible.
                val hidden = (m?.request == true) || (m?.restricted == true)
                // The filter pill chosen above: groups are "group." peers, bots DigiBot and "bot." peers.
                val bot = r.isAi || r.peerId.startsWith("bot.")
                val group = r.peerId.startsWith("group.")
                !hidden && when (filter) { "Direct" -> !bot && !group; "Groups" -> group; "Bots" -> bot; else -> true }
            }
            // Keys come from row ids, so they must be unique within visible. Compose rejects
            // duplicate keys, and the ids must not clash with the string keys of the strips above.
            items(visible.size, key = { idx -> visible[idx].id }) { idx ->
                HomeScreenItemsContent(visible, safetyVersion, now, router, idx)
            }

            // First-run empty state: only when there are no real (non-AI) conversations yet.
            if (loaded && rows.all { it.isAi }) {
                // Shown when every loaded row is AI, including when no rows were loaded at all.
                item { HomeScreenContactsItem(router) }
            }
        }

        if (showRequests) {
            // The dismiss callback clears the shared flag, which removes the dialog on the next
            // recomposition.
            MessageRequestsDialog(router, { showRequests = false })
        }

        // The label tells the nav which tab is current.
        BottomNav("Chats")
    }
}

// A round tile carrying the ✦ AI glyph (for the official bot conversations).
@Composable
internal fun AiAvatar() {
    // A 38.dp circle, the same size as IconAvatar, so rows line up whichever avatar they use.
    Box(
        modifier = Modifier.size(38.dp).clip(CircleShape).background(Tokens.aiBg),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.AutoAwesome, contentDescription = null,
            tint = Tokens.aiText, modifier = Modifier.size(18.dp)
        )
    }
}

// A round icon avatar (gradient tile + white glyph).
@Composable
internal fun IconAvatar(vector: ImageVector, grad: List<Color>) {
    // linearGradient draws grad across the circle; Compose needs at least two colors when no stops
    // are given.
    Box(
        modifier = Modifier.size(38.dp).clip(CircleShape)
            .background(Brush.linearGradient(grad)),
        contentAlignment = Alignment.Center
    ) {
        Icon(vector, contentDescription = null, tint = Color.White,
            modifier = Modifier.size(16.dp))
    }
}

// ── Shared flat chat row: avatar · name row · preview, hairline-divided.
@Composable
internal fun ChatRow(
    avatar: @Composable () -> Unit,
    name: String,
    handle: String?,
    ts: String,
    preview: String,
    encrypted: Boolean,
    attachment: Boolean,
    unread: Int,
    sovereign: Boolean = false,
    muted: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // The divider sits inside the same Column, so every row carries its own hairline beneath it.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onClick != null) { onClick?.invoke() }
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            avatar()
            Spacer(Modifier.width(12.dp))
            // Takes all the width between the avatar and the right padding; the weighted spacer
            // and preview below use this width.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = Tokens.text, fontSize = Tokens.tBody, fontWeight = FontWeight.Medium)
                    if (sovereign) {
                        Spacer(Modifier.width(6.dp))
                        // Identity pill.
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .background(Tokens.aiBg).padding(horizontal = 6.dp, vertical = 2.dp)
                        ) { Text(l10n("SOVEREIGN"), color = Tokens.aiText, fontSize = 9.sp, fontWeight = FontWeight.SemiBold) }
                    }
                    if (handle != null) {
                        Spacer(Modifier.width(4.dp))
                        Text(handle, color = Tokens.text2, fontSize = Tokens.tBody)
                    }
                    // Pushes the timestamp to the far right whatever the name, pill and handle
                    // take up.
                    Spacer(Modifier.weight(1f))
                    Text(ts, color = Tokens.text3, fontSize = Tokens.tMono)
                }
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (encrypted) {
                        Icon(Icons.Filled.Lock, contentDescription = null,
                            tint = Tokens.success, modifier = Modifier.size(11.dp))
                        Spacer(Modifier.width(4.dp))
                    }
                    if (attachment) {
                        Icon(Icons.Filled.AttachFile, contentDescription = null,
                            tint = Tokens.text2, modifier = Modifier.size(11.dp))
                        Spacer(Modifier.width(4.dp))
                    }
                    // The weight lets the preview absorb leftover width and truncate with an
                    // ellipsis on one line, so the lock, clip, mute and badge icons keep their
                    // full size.
                    Text(preview, color = Tokens.text2, fontSize = Tokens.tSub,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    if (muted) {
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Filled.NotificationsOff,
                            contentDescription = nl("Muted", "म्युट गरिएको"),
                            tint = Tokens.text3, modifier = Modifier.size(15.dp))
                    }
                    if (unread > 0) {
                        // The gap is added only when the mute icon comes before the badge; an
                        // unmuted badge sits right after the preview.
                        if (muted) {
                            Spacer(Modifier.width(4.dp))
                        }
                        // The 18.dp minimum keeps a one-digit count circular; longer counts such
                        // as "120" widen it into a pill.
                        Box(
                            modifier = Modifier.heightIn(min = 18.dp).widthIn(min = 18.dp)
                                .clip(RoundedCornerShape(999.dp))
                                // Muted chats: the badge counts but never shouts.
                                .background(if (muted) Tokens.text3 else Tokens.info)
                                .padding(horizontal = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("$unread", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    }
}

// Search box: submitting (IME search action or the round button) passes the trimmed
// query to onSearch.
@Composable
private fun HomeSearchBar(onSearch: (String) -> Unit) {
    // Query text is local to the bar; the screen sees it only when a search is submitted.
    var q by remember { mutableStateOf("") }
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Tokens.bgTile)
            .border(0.5.dp, Tokens.border, RoundedCornerShape(999.dp))
            .padding(start = 14.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = Tokens.text2)
        Box(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            // The placeholder and the text field share one Box, so the hint is drawn under the
            // empty field and disappears with the first character.
            if (q.isEmpty()) Text(
                l10n("Search DigiNepal and the web"),
                color = Tokens.text2, fontSize = 15.sp
            )
            BasicTextField(
                value = q,
                onValueChange = { q = it },
                singleLine = true,
                textStyle = TextStyle(color = Tokens.text, fontSize = 15.sp),
                cursorBrush = SolidColor(Tokens.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch(q.trim()) }),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Submits even an empty query; HomeScreen then opens the search page without a q
        // parameter.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(Color(0xFF1F3A2E))
                .clickable { onSearch(q.trim()) },
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.Search, contentDescription = "Search", tint = Color.White, modifier = Modifier.size(18.dp)) }
    }
}
