/*
 * Draws the People screen and the single-person profile screen, plus the rows, avatars, notes and
 * pill buttons they use, all coloured from PeoplePalette. PeopleScreen keeps its search text,
 * search results and per-tab lists in remembered state. Keyed effects fill that state: a debounced
 * search for the Find tab, and a reload of the other tabs whenever the tab or Connections.version
 * changes. PersonScreen loads one profile and its follow stats and refreshes the stats after every
 * follow action. Navigation goes through the Router: peopleTab selects the tab, and openPerson,
 * openChat and personReturn move between screens.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ModerationController
import com.telriRen.gov.np.ui.chat.ReportContentSheet
import com.telriRen.gov.np.ui.chat.ReportTarget
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.AvatarCircle
import com.telriRen.gov.np.ui.components.IconBtn
import com.telriRen.gov.np.ui.components.StatusBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The People and Person screens and the rows and buttons they share. */

/** A small uppercase section heading. */
@Composable
internal fun SectionLabel(text: String) {
    // The text is drawn exactly as given. It is neither passed through l10n nor upper-cased here.
    Text(text, color = PeoplePalette.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 6.dp))
}

/** A centred muted note standing in for a list (loading, empty, no results). */
@Composable
internal fun CenterNote(text: String) {
    // The text goes through l10n, so callers pass the plain English string, such as "Loading" or
    // "No followers yet.".
    Text(l10n(text), color = PeoplePalette.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp))
}

/** A person's photo, or their initials when there is none. */
@Composable
internal fun PersonAvatar(initials: String, avatarPhotoId: String?, size: Int = 44) {
    // A null or blank photo id falls back to the initials circle. Otherwise Coil loads the
    // Api.userPhotoUrl image, cropped into a circle of the same size, so both cases take the same
    // space: 44 dp by default, 88 on the profile.
    if (avatarPhotoId.isNullOrBlank()) AvatarCircle(initials, size.dp)
    else AsyncImage(model = Api.userPhotoUrl(avatarPhotoId), contentDescription = null, contentScale = ContentScale.Crop,
        modifier = Modifier.size(size.dp).clip(CircleShape))
}

/** One person in a list: avatar, name (with the verified tick), a second line, and trailing actions. */
@Composable
internal fun PersonRow(
    name: String,
    onClick: () -> Unit,
    initials: String = "",
    avatarPhotoId: String? = null,
    verified: Boolean = false,
    subtitle: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The whole row is the click target, and any trailing buttons handle their own taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PersonAvatar(initials, avatarPhotoId)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a long name shrink and ellipsize while a short name keeps its
                // natural width, so the verified tick sits right after the name. A blank name
                // shows "Member".
                Text(name.ifBlank { "Member" }, color = PeoplePalette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (verified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.Verified, l10n("Verified"), tint = PeoplePalette.green, modifier = Modifier.size(15.dp))
                }
            }
            subtitle?.let { Text(it, color = PeoplePalette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Trailing actions get their own Row with 6 dp gaps. A null trailing adds nothing to the
        // row.
        trailing?.let { Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, content = it) }
    }
}

/** A compact pill button in ink (primary: filled green) or red (danger). */
@Composable
internal fun InkButton(
    label: String,
    primary: Boolean,
    icon: ImageVector? = null,
    wrap: Boolean = false,
    danger: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The when order makes primary win over danger: a primary button is always paper text on
    // green, even if danger is also set.
    val fg = when { primary -> PeoplePalette.paper; danger -> PeoplePalette.danger; else -> PeoplePalette.ink }
    // wrap = true sizes the pill to its content; the default stretches it to full width. enabled =
    // false only blocks clicks and does not change the colours.
    Row(
        (if (wrap) Modifier else Modifier.fillMaxWidth())
            .clip(RoundedCornerShape(999.dp))
            .background(if (primary) PeoplePalette.green else PeoplePalette.line)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        icon?.let { Icon(it, null, tint = fg, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(4.dp)) }
        // The label goes through l10n, so callers pass the English string, such as "Follow back".
        Text(l10n(label), color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Follow / Requested / Following for [userId]. Following opens a menu to unfollow; Requested withdraws the request.
 * [onStatus] gets the new status ("following", "requested" or "none").
 */
@Composable
internal fun FollowButton(userId: String, name: String, status: String, followsMe: Boolean, onStatus: (String) -> Unit) {
    // This scope belongs to the composable, so a follow or unfollow call still running is
    // cancelled when the button leaves the composition.
    val scope = rememberCoroutineScope()
    // Held as a State object rather than a delegated var, and handed to each action below. Every
    // variant of the button is disabled while it is true.
    val busy = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // status selects the button. "following" opens a menu and "requested" withdraws on tap. Any
    // other value, including an unknown string, shows the green Follow button, which reads "Follow
    // back" when they already follow me.
    when (status) {
        "following" -> Box {
            InkButton("Following", primary = false, wrap = true, enabled = !busy.value, onClick = { menu = true })
            // The menu anchors to the "Following" button because both sit in the same Box.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The menu is closed before the unfollow starts, so it does not stay open while
                // the request runs.
                DropdownMenuItem(text = { Text(l10n("Unfollow") + " " + name.ifBlank { "Member" }, color = PeoplePalette.danger) }, onClick = {
                    menu = false
                    scope.launch { FollowButtonUnfollowMenu(userId, onStatus, busy).run() }
                })
            }
        }
        "requested" -> InkButton("Requested", primary = false, wrap = true, enabled = !busy.value,
            onClick = { scope.launch { FollowButtonUnfollow(userId, onStatus, busy).run() } })
        else -> InkButton(if (followsMe) "Follow back" else "Follow", primary = true, wrap = true, enabled = !busy.value,
            onClick = { scope.launch { FollowButtonFollow(userId, onStatus, busy).run() } })
    }
}

/** The People app: find people, answer follow requests, manage followers ([Router.peopleTab] picks the tab). */
@Composable
fun PeopleScreen(router: Router) {
    // Runs the follower removal from the confirm dialog and is handed to each request row.
    val scope = rememberCoroutineScope()
    // The tab is read from the router, so setting router.peopleTab anywhere, including from the
    // tab row and header buttons below, switches the view.
    val tab = router.peopleTab
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Api.PersonHit>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    // null means not loaded yet and shows "Loading". An empty list means loaded with nothing in
    // it. Followers use the same rule.
    val requests = remember { mutableStateOf<List<Api.FollowRequest>?>(null) }
    val followers = remember { mutableStateOf<List<Api.Contact>?>(null) }
    // The follower awaiting confirmation. A non-null value shows the dialog at the end of this
    // screen.
    val confirm = remember { mutableStateOf<Api.Contact?>(null) }
    val contactFilter = remember { mutableStateOf("") }
    // Search as the user types, after a short pause.
    LaunchedEffect(query.value) {
        // The query is trimmed, so whitespace-only text clears the results without calling the
        // server.
        val q = query.value.trim()
        if (q.isEmpty()) { results.value = emptyList(); searching.value = false; return@LaunchedEffect }
        searching.value = true
        // A 300 ms debounce: a new keystroke changes query.value and cancels this run during the
        // delay, so only a pause in typing sends a search.
        delay(300)
        val found = runCatching { Api.searchUsers(q) }
        // A newer query cancels this one: that is no failure to show.
        (found.exceptionOrNull() as? kotlinx.coroutines.CancellationException)?.let { throw it }
        // Any other failure sets the message and empties the results. A success sets the message
        // back to null.
        searchError.value = found.exceptionOrNull()?.let { "Couldn't search. Try again" }
        results.value = found.getOrElse { emptyList() }
        searching.value = false
    }
    // The lists reload when the tab opens and whenever the follow graph changes.
    LaunchedEffect(tab, Connections.version) {
        // Find loads nothing here; its rows come from the search effect above.
        when (tab) {
            // A failed reload keeps a list that already loaded. Only a first failed load turns
            // null into an empty list, so the tab stops showing "Loading". Followers follow the
            // same rule.
            PeopleTab.Requests -> runCatching { Api.followRequests() }.onSuccess { requests.value = it }.onFailure { if (requests.value == null) requests.value = emptyList() }
            PeopleTab.Followers -> runCatching { Api.followers() }.onSuccess { followers.value = it }.onFailure { if (followers.value == null) followers.value = emptyList() }
            PeopleTab.Find -> Unit
            // Contacts are stored in the shared Connections.contacts, not in local state. A
            // failure leaves the existing list as it was.
            PeopleTab.Contacts -> runCatching { Api.contacts() }.onSuccess { Connections.contacts = it }
        }
    }
    Column(Modifier.fillMaxSize().background(PeoplePalette.paper)) {
        StatusBar()
        AppHeader(
            title = l10n("People"),
            leading = { IconBtn(Icons.AutoMirrored.Filled.ArrowBack, onClick = { router.go(Screen.Home) }) },
            trailing = {
                Row {
                    IconButton(onClick = { router.peopleTab = PeopleTab.Find }, content = ComposableSingletonsPeopleScreens.lambda_1)
                    IconButton(onClick = { router.openDigiNumberAdd() }, content = ComposableSingletonsPeopleScreens.lambda_2)
                }
            },
        )
        // Tabs appear in PeopleTab declaration order, and the selected index is the current tab's
        // position in that array.
        val tabs = PeopleTab.values()
        TabRow(selectedTabIndex = tabs.indexOf(tab), containerColor = PeoplePalette.paper, contentColor = PeoplePalette.ink) {
            tabs.forEach { t ->
                val label = when (t) {
                    PeopleTab.Find -> l10n("Find")
                    // The pending count is added only when it is positive, e.g. "Requests (3)". A
                    // count of zero shows just "Requests".
                    PeopleTab.Requests -> l10n("Requests") + if (Connections.requestCount > 0) " (${Connections.requestCount})" else ""
                    PeopleTab.Followers -> l10n("Followers")
                    PeopleTab.Contacts -> l10n("Contacts")
                }
                Tab(selected = t == tab, onClick = { router.peopleTab = t }, text = { Text(label) })
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            when (tab) {
                PeopleTab.Find -> {
                    item {
                        OutlinedTextField(
                            value = query.value, onValueChange = { query.value = it }, singleLine = true,
                            placeholder = { Text(l10n("Search by name or handle")) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }
                    val hits = results.value
                    // Both notes are hidden while a search is running or the field is blank, so
                    // they do not flash during typing. When there is an error, the error note is
                    // shown instead of the "no results" note.
                    if (searchError.value != null && query.value.isNotBlank() && !searching.value) item { ErrorNoteItem(searchError) }
                    else if (hits.isEmpty() && query.value.isNotBlank() && !searching.value) item { NoResultsNoteItem(query) }
                    // Hit rows follow the notes and are keyed by user_id. After a failed search
                    // the list is empty, so only the error shows.
                    items(hits.size, key = { hits[it].user_id }) { idx -> PersonItemContent(hits, router, results, idx) }
                }
                PeopleTab.Requests -> {
                    val r = requests.value
                    when {
                        // Shown until the first fetch for this tab finishes.
                        r == null -> item { CenterNote("Loading") }
                        r.isEmpty() -> item(content = ComposableSingletonsPeopleScreens.lambda_10)
                        else -> items(
                            r.size,
                            key = PeopleRequestsKey({ it.user_id }, r),
                            contentType = PeopleRequestsContentType(PeopleRequestsDefaultContentType(), r),
                        ) { idx -> PeopleRequestsItem(r, router, scope, idx) }
                    }
                }
                PeopleTab.Followers -> {
                    val f = followers.value
                    when {
                        f == null -> item(content = ComposableSingletonsPeopleScreens.lambda_9)
                        // Shown when the loaded follower list is empty.
                        f.isEmpty() -> item { CenterNote("No followers yet.") }
                        else -> items(f.size, key = { f[it].user_id }) { idx ->
                            val c = f[idx]
                            // Tapping the row opens that person's profile. RemoveButton receives
                            // confirm, the state that drives the removal dialog below.
                            PersonRow(
                                name = c.display_name, initials = c.initials, avatarPhotoId = c.avatar_photo_id,
                                verified = c.verified, subtitle = c.title,
                                onClick = { router.openPerson(c.user_id) },
                                trailing = { RemoveButton(c, confirm) },
                            )
                        }
                    }
                }
                // Contacts: a row opens the chat, its call button calls; the field narrows the list by name or handle.
                PeopleTab.Contacts -> {
                    item {
                        OutlinedTextField(
                            value = contactFilter.value, onValueChange = { contactFilter.value = it }, singleLine = true,
                            placeholder = { Text(l10n("Filter contacts")) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }
                    // Matching is case-insensitive on display name or handle, and a null handle
                    // never matches. For example, the filter "ra" matches the name "Ram" and the
                    // handle "prakash". An empty filter shows every contact.
                    val q = contactFilter.value.trim()
                    val shown = Connections.contacts.filter { q.isEmpty() || it.display_name.contains(q, true) || it.handle?.contains(q, true) == true }
                    when {
                        // The full list is checked first, so having no contacts at all shows a
                        // different note from a filter that matches no one.
                        Connections.contacts.isEmpty() -> item { ContactsEmptyItem(router) }
                        shown.isEmpty() -> item { NoContactsMatchNote(contactFilter) }
                        else -> items(shown.size, key = { shown[it].user_id }, itemContent = ContactItem(shown, router))
                    }
                }
            }
        }
    }
    // Removing a follower asks first.
    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(l10n("Remove") + " " + c.display_name.ifBlank { "Member" } + "?") },
            text = ComposableSingletonsPeopleScreens.lambda_6,
            dismissButton = { TextButton(onClick = { confirm.value = null }, content = ComposableSingletonsPeopleScreens.lambda_7) },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    scope.launch { removeFollower(c, followers) }
                }, content = ComposableSingletonsPeopleScreens.lambda_8)
            },
        )
    }
}

/** One person's profile: name, follow stats, their request to follow me, and my follow button ([Router.activePersonId]). */
@Composable
fun PersonScreen(router: Router) {
    // The person to show comes from the router. The remembered values below are keyed on this id,
    // so opening a different person starts from fresh state.
    val id = router.activePersonId
    val scope = rememberCoroutineScope()
    // On one's own profile, the follow, request and message controls are not drawn.
    val isSelf = id == router.userId
    var profile by remember(id) { mutableStateOf<Api.PublicProfile?>(null) }
    // profile null with loaded false means still loading. profile null with loaded true means the
    // lookup failed or found no one.
    var loaded by remember(id) { mutableStateOf(false) }
    // Starts from the Api.FollowStats() defaults until the refresh below fills it.
    val stats = remember(id) { mutableStateOf(Api.FollowStats()) }
    // Not keyed on id. It holds the report being filed, which the sheet at the end of this screen
    // shows.
    val mod = remember { ModerationController() }
    // loaded turns true whether the profile lookup succeeded or not, and the stats refresh runs
    // after it.
    LaunchedEffect(id) {
        profile = runCatching { Api.userPublic(id) }.getOrNull()
        loaded = true
        RefreshFollowStats(id, stats)
    }
    Column(Modifier.fillMaxSize().background(PeoplePalette.paper)) {
        StatusBar()
        // The title falls back to "Profile" while loading or when the name is blank. Back goes to
        // router.personReturn. The menu is marked blocked when either ChatSafety check is true for
        // this id.
        AppHeader(
            title = profile?.display_name?.ifBlank { null } ?: l10n("Profile"),
            leading = { IconBtn(Icons.AutoMirrored.Filled.ArrowBack, onClick = { router.go(router.personReturn) }) },
            trailing = {
                PersonMenu(id, isSelf, profile, ChatSafety.isBlocked(id) || ChatSafety.isAuthorBlocked(id), mod,
                    ReportTarget("user", id, id, profile?.handle, profile?.display_name), scope)
            },
        )
        val p = profile
        // When profile is null, returning from the Column lambda stops drawing after the note. The
        // report sheet outside the Column still composes.
        if (p == null) {
            CenterNote(if (loaded) "This person couldn't be found." else "Loading")
            return@Column
        }
        val st = stats.value
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            PersonAvatar(p.initials, p.avatar_photo_id, 88)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.display_name.ifBlank { "Member" }, color = PeoplePalette.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                if (p.verified) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Verified, l10n("Verified"), tint = PeoplePalette.green, modifier = Modifier.size(18.dp))
                }
            }
            // trimStart strips any number of leading @ characters, so exactly one @ is shown:
            // "@@ram" becomes "@ram".
            p.handle?.takeIf { it.isNotBlank() }?.let { Text("@" + it.trimStart('@'), color = PeoplePalette.muted, fontSize = 14.sp) }
            if (p.title.isNotBlank()) Text(p.title, color = PeoplePalette.muted, fontSize = 14.sp)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(st.followers.toString(), color = PeoplePalette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(l10n("Followers"), color = PeoplePalette.muted, fontSize = 12.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(st.following.toString(), color = PeoplePalette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(l10n("Following"), color = PeoplePalette.muted, fontSize = 12.sp)
                }
            }
            if (!isSelf) {
                Spacer(Modifier.height(16.dp))
                // Offers Accept and Decline for their pending request to follow me. Each action
                // gets the current stats and the state to update.
                if (st.requested_me) {
                    Text(l10n("Wants to follow you"), color = PeoplePalette.muted, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        InkButton("Accept", primary = true, wrap = true, onClick = { scope.launch { AcceptFollowAndRefresh(id, st, stats) } })
                        InkButton("Decline", primary = false, wrap = true, onClick = { scope.launch { DeclineFollowAndRefresh(id, st, stats) } })
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // Shown only when they follow me and my status is not "following". For example,
                // follows_me true with status "none" shows this line, and FollowButton then reads
                // "Follow back".
                if (st.follows_me && st.status != "following") Text(l10n("Follows you"), color = PeoplePalette.muted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The status passed to onStatus is ignored. Instead the stats are fetched
                    // again, which also updates the counts, requested_me and can_message.
                    FollowButton(id, p.display_name, st.status, st.follows_me, onStatus = { scope.launch { RefreshFollowStats(id, stats) } })
                    // The Message button appears only when the server's stats report can_message.
                    if (st.can_message) InkButton("Message", primary = false, wrap = true, onClick = { router.openChat(id) })
                }
            }
        }
    }
    // Drawn outside the Column, so a report can show even when the profile is missing. Dismissing
    // the sheet sets mod.reporting back to null.
    mod.reporting?.let { ReportContentSheet(it, { mod.reporting = null }) }
}
