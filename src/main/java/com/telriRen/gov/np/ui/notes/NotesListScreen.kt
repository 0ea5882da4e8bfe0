/*
 * Keeps the note list's fixed texts and its add icon as composable lambdas, built once and reused
 * as button, dialog or icon slots.
 *
 * Shows the signed-in user's notes as a searchable, tag-filtered list and gates note creation on
 * the notes key being ready. NotesListScreen starts the store and a periodic sync, then collects
 * NotesRepo and NotesKeys flows into Compose state. It filters and sorts that state into the rows
 * it draws. Long-press, delete and settings dialogs are driven by nullable or boolean state vars,
 * so setting one to null or false closes its dialog. LockedPanel and BackupNudge each hold their
 * own input and message state and launch the repo or key work in coroutine scopes tied to their
 * place in composition.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.browser.BrowserBridgeReceiver
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteState
import com.telriRen.gov.np.notes.NotesKeys
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.screens.Nc2Auth
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val newNoteTitle: @Composable () -> Unit = @Composable { Text("New note") }

/**
 * A null content description makes accessibility services treat the icon as decorative.
 */
private val addNoteIcon: @Composable () -> Unit =
    @Composable { Icon(Icons.Filled.Add, contentDescription = null) }

private val closeButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Close") }

/**
 * Private top-level vals are scoped to their file, so this name doesn't clash with the same-named
 * label in NotesActions.kt.
 */
private val cancelButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancel") }

private val deleteNoteTitle: @Composable () -> Unit =
    @Composable { Text("Delete this note?") }

private val deleteNoteBody: @Composable () -> Unit = @Composable {
    Text("It's removed from all your devices, with its attachments and reminders.")
}

private val recoveryCodeLabel: @Composable () -> Unit =
    @Composable { Text("Recovery code") }

/**
 * The notes home: search, tag filter, the note list with long-press actions, and the
 * locked-key and backup panels. A note that can't unlock yet renders as one "waiting" line.
 */
@Composable
fun NotesListScreen(router: Router) {
    val colors = paper()
    val context = LocalContext.current
    // Tied to this composable: coroutines launched from the dialogs below are cancelled when the
    // screen leaves composition, so a pin, archive or delete still running at that moment does not
    // finish here.
    val scope = rememberCoroutineScope()

    // Bind the store to the signed-in user, sync, import the browser extension's pending
    // captures, then keep syncing every minute while this screen is open.
    LaunchedEffect(router.userId) {
        // Keyed on router.userId, so a change of user cancels the running block, including the
        // loop below, and reruns it in order. init must come before the first syncNow, and the
        // pending browser captures are imported only after that first sync.
        NotesRepo.init(context, router.userId)
        NotesRepo.syncNow()
        // Whether the server offers speaker recognition: the recorder and the editor offer it only then.
        SpeakerFlow.refreshAvailability()
        BrowserBridgeReceiver.importPending(context)
        // This loop never exits by itself: it ends only when the effect is cancelled, on leaving
        // composition or a userId change, because delay is a cancellable suspension point.
        while (true) { delay(60_000); NotesRepo.syncNow() }
    }

    // Each of these four collections recomposes the screen whenever its flow emits, so the derived
    // lists below are rebuilt from the latest values.
    val notes by NotesRepo.notes.collectAsState()
    val sync by NotesRepo.sync.collectAsState()
    val keyStatus by NotesKeys.status.collectAsState()
    val loaded by NotesRepo.loaded.collectAsState()

    // Plain remember, not saved state: query, tag filter and open dialogs reset if the screen is
    // recreated.
    var query by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf<String?>(null) }
    // Holds the note whose long-press menu is open; null means no menu is shown.
    val menuForState = remember { mutableStateOf<Note?>(null) }
    var menuFor by menuForState
    // Set only from the long-press menu, which clears menuFor at the same time, so the menu and
    // the delete confirmation are never open together.
    var confirmDelete by remember { mutableStateOf<Note?>(null) }
    var settings by remember { mutableStateOf(false) }

    // Tag cloud rebuilds only when the notes list changes, not per keystroke.
    val tags = remember(notes) {
        // Counts tag uses across all notes and keeps the 20 most used. For example, tags [work,
        // home] and [work] give work=2 and home=1, so the list is [work, home]. eachCount keeps
        // first-seen order and the sort is stable, so tags with equal counts keep the order they
        // were first met.
        notes.flatMap { it.tags }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(20).map { it.key }
    }
    // The tag filter is an exact, case-sensitive list match. The query is trimmed and lowercased,
    // and then matched as a substring of the lowercased title, the plain text of the Markdown
    // body, or any tag. For example, "  Plan " becomes "plan", which matches a title "Q3
    // Planning". A blank query after trimming passes every note.
    val shown = remember(notes, query, tag) {
        val q = query.trim().lowercase()
        // Pinned first, then most-recently-edited (falling back to updatedMs).
        notes.asSequence()
            .filter { tag == null || it.tags.contains(tag) }
            .filter { q.isEmpty() ||
                it.title.lowercase().contains(q) ||
                Markdown.plain(it.body).lowercase().contains(q) ||
                it.tags.any { t -> t.lowercase().contains(q) } }
            .sortedWith(compareByDescending<Note> { it.pinned }
                .thenByDescending { if (it.editedMs > 0) it.editedMs else it.updatedMs })
            .toList()
    }

    // Every Scaffold and dialog below sits inside this theme call, so they all draw with the same
    // paper colours.
    PaperTheme(colors) {
        Scaffold(
            containerColor = colors.bg,
            topBar = {
                GlobalTopBar(title = "Notes",
                    subtitle = when {
                        // Checked in order: a running sync wins over offline, and offline wins
                        // over an error.
                        sync.running -> "Syncing\u2026"
                        sync.offline -> "Offline \u00b7 saved on this phone"
                        sync.error != null -> "Couldn't sync \u00b7 saved on this phone"
                        else -> "End-to-end encrypted"
                    },
                    onBack = { router.go(router.notesReturn) },
                    overflow = buildList {
                        add(TopAction(NotesIcons.Today, "Today") { router.go(Screen.Today) })
                        // Recording is offered only once the keys are Ready.
                        if (keyStatus.phase == NotesKeys.Phase.Ready) {
                            add(TopAction(Icons.Outlined.Mic, "Record a meeting") { router.go(Screen.Recorder) })
                        }
                    })
            },
            floatingActionButton = {
                if (keyStatus.phase == NotesKeys.Phase.Ready) {
                    // An empty uuid is what both new-note entry points pass to openNote.
                    FloatingActionButton(onClick = { router.openNote("") },
                        containerColor = colors.green) {
                        Icon(Icons.Filled.Add, contentDescription = "New note", tint = colors.surface)
                    }
                }
            },
        ) { pad ->
            LazyColumn(
                modifier = Modifier.padding(pad).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Notes", fontSize = 30.sp, fontWeight = FontWeight.Bold,
                                color = colors.ink)
                            // The subtitle switches to the encrypted wording only in the Ready
                            // phase; every other phase shows the opening message.
                            Text(if (keyStatus.phase == NotesKeys.Phase.Ready)
                                    "Encrypted on this phone" else "Opening your notes\u2026",
                                fontSize = 13.sp, color = colors.ink2)
                        }
                        IconButton(onClick = { settings = true }) {
                            // Uses stock Android framework drawables rather than Material icons.
                            Icon(painterResource(android.R.drawable.ic_menu_manage),
                                contentDescription = "Settings", tint = colors.ink)
                        }
                    }
                }

                item {
                    OutlinedTextField(value = query, onValueChange = { query = it },
                        singleLine = true, leadingIcon = {
                            Icon(painterResource(android.R.drawable.ic_menu_search), null)
                        },
                        trailingIcon = if (query.isNotEmpty()) {
                            { Icon(Icons.Filled.Close, "Clear", Modifier.clickable { query = "" }) }
                        } else null,
                        label = { Text("Search notes") }, modifier = Modifier.fillMaxWidth())
                }

                // Shown until the notes key is ready on this phone.
                if (keyStatus.phase != NotesKeys.Phase.Ready) item(key = "locked") {
                    // Only composed when the phase is not Ready, so LockedPanel never sees Ready.
                    LockedPanel(colors, keyStatus)
                }

                // The tag row is built from every note, not just the filtered ones, so picking one
                // tag still shows all the others as choices.
                if (tags.isNotEmpty()) item {
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The selected chip is drawn in ink and the rest in ink2. "All" counts as
                        // selected when tag is null.
                        Text("All", fontSize = 12.sp,
                            color = if (tag == null) colors.ink else colors.ink2,
                            modifier = Modifier.clickable { tag = null }
                                .padding(horizontal = 10.dp, vertical = 5.dp))
                        for (t in tags) {
                            Text("#$t", fontSize = 12.sp,
                                color = if (tag == t) colors.ink else colors.ink2,
                                // Tapping the selected chip clears the filter, the same as "All".
                                modifier = Modifier.clickable { tag = if (tag == t) null else t }
                                    .padding(horizontal = 10.dp, vertical = 5.dp))
                        }
                    }
                }

                // The backup reminder appears only once the key is Ready, the reverse of the
                // locked panel above.
                if (keyStatus.phase == NotesKeys.Phase.Ready) item {
                    BackupNudge(colors)
                }

                // The spinner is shown until the repo reports loaded. Only then is an empty result
                // treated as "no notes".
                if (!loaded) {
                    item { Box(Modifier.fillMaxWidth().padding(30.dp),
                        Alignment.Center) { CircularProgressIndicator() } }
                } else if (shown.isEmpty()) {
                    // The searching flag switches the empty-state copy to the search wording
                    // whenever a query or a tag is active.
                    item { EmptyNotes(colors, searching = query.isNotEmpty() || tag != null) }
                } else {
                    item {
                        Text(if (query.isNotEmpty() || tag != null) "Results"
                            else "All notes", fontSize = 12.sp, color = colors.ink3)
                    }
                    // Each note is its own lazy item, so rows are composed only as they scroll
                    // into view.
                    // A tap opens the note by uuid. A long press only stores the note in
                    // menuFor, which shows the quick-action dialog below.
                    items(shown.size, itemContent = notesItemContent(shown, colors, router, menuForState))
                }

                // This footer button is always present, whatever the key phase, unlike the
                // floating button, which needs Ready.
                item {
                    Spacer(Modifier.height(14.dp))
                    GreenButton(colors, "New note", NotesIcons.notes, true,
                        onClick = { router.openNote("") })
                }
            }
        }

        // Quick actions on a long-pressed note.
        menuFor?.let { note ->
            AlertDialog(onDismissRequest = { menuFor = null }, containerColor = colors.surface,
                title = { Text(note.displayTitle, fontSize = 16.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis) },
                text = {
                    Column {
                        // Each action flips the note's current flag. The dialog closes at once
                        // rather than waiting for the launched call, and the list updates only
                        // when NotesRepo.notes emits again.
                        TextButton(onClick = {
                            scope.launch { NotesRepo.setPinned(note.id, !note.pinned) }
                            menuFor = null
                        }) { Text(if (note.pinned) "Unpin" else "Pin to top") }
                        TextButton(onClick = {
                            scope.launch { NotesRepo.archive(note.id, !note.archived) }
                            menuFor = null
                        }) { Text(if (note.archived) "Move to notes" else "Archive") }
                        // Delete does not act directly. It hands the note to the confirmation
                        // dialog and closes this menu.
                        TextButton(onClick = { confirmDelete = note; menuFor = null }) {
                            Text("Delete note", color = colors.danger)
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { menuFor = null }) { Text("Cancel") }
                },
            )
        }

        // The lambda is the dialog's dismissal and simply clears the flag.
        if (settings) NotesSettingsDialog(colors) { settings = false }

        // Only the confirm button calls NotesRepo.delete. Dismissing or cancelling just clears
        // confirmDelete.
        confirmDelete?.let { note ->
            AlertDialog(onDismissRequest = { confirmDelete = null }, containerColor = colors.surface,
                title = { Text("Delete this note?") },
                text = { Text("It will be removed from every device, this one included.") },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch { NotesRepo.delete(note.id) }
                        confirmDelete = null
                    }) { Text("Delete", color = colors.danger) }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            )
        }
    }
}

/** One note in the list. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteRow(colors: PaperColors, note: Note, onClick: () -> Unit, onLong: () -> Unit) {
    // The whole card is clipped before the background and the click handling, so the ripple and
    // the touch area follow the rounded corners. The padding is applied last, so it sits inside
    // the clickable area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLong)
            .padding(14.dp),
    ) {
        // Broken and NeedsKey rows show only a status line, with no title, preview or tags. Only
        // Ok rows read the note's content fields.
        when (note.state) {
            NoteState.Broken -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.ErrorOutline, null, tint = colors.danger, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("This note couldn't be opened", fontSize = 14.sp, color = colors.ink2)
            }
            NoteState.NeedsKey -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, null, tint = colors.ink3, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Locked note \u00b7 waiting for your notes key",
                    fontSize = 14.sp, color = colors.ink2)
            }
            NoteState.Ok -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pin marker comes first, then the kind icon if kindIcon returns one. Each
                    // adds its own spacer, so missing icons leave no gap.
                    if (note.pinned) {
                        Icon(Icons.Filled.PushPin, "Pinned", tint = colors.green,
                            modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                    }
                    kindIcon(note.kind)?.let { icon ->
                        Icon(icon, null, tint = colors.ink3, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                    }
                    // The weight makes the title take the leftover width, so the sync mark and
                    // time stay at the right edge. Long titles are cut with an ellipsis instead of
                    // pushing them off.
                    Text(note.displayTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    // Marks a note that hasn't been pushed yet.
                    if (note.dirty) Icon(Icons.Outlined.CloudUpload, "Not synced yet",
                        tint = colors.ink3, modifier = Modifier.size(14.dp).padding(end = 2.dp))
                    Spacer(Modifier.width(6.dp))
                    // The same edited-then-updated fallback as the list sort, so the displayed
                    // time matches the order. For example, editedMs 0 with updatedMs 1700 shows
                    // the time for 1700.
                    Text(NotesFormat.whenShort(
                        if (note.editedMs > 0) note.editedMs else note.updatedMs),
                        fontSize = 12.sp, color = colors.ink3)
                }
                // A blank preview adds neither text nor spacer, so the card stays compact.
                if (note.preview.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(note.preview, fontSize = 13.5.sp, color = colors.ink2,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The meta row and its spacer are drawn only when at least one of the items
                // checked below is present.
                if (note.tags.isNotEmpty() || note.openChecks > 0 ||
                    note.reminderIds.isNotEmpty() || note.files.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (note.openChecks > 0) Meta(colors, Icons.Outlined.CheckBoxOutlineBlank, "${note.openChecks} to do")
                        if (note.reminderIds.isNotEmpty()) Meta(colors, Icons.Outlined.Alarm, "${note.reminderIds.size}")
                        if (note.files.isNotEmpty()) Meta(colors, Icons.Outlined.AttachFile, "${note.files.size}")
                        // At most three tags are shown per row, in the note's own order.
                        for (t in note.tags.take(3)) Text("#$t", fontSize = 12.sp, color = colors.green)
                    }
                }
            }
        }
    }
}

/**
 * A small icon-and-count pair used for to-dos, reminders and attachments in the meta row.
 */
@Composable
private fun Meta(colors: PaperColors, icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = colors.ink3, modifier = Modifier.size(13.dp))
        Spacer(Modifier.width(3.dp))
        Text(text, fontSize = 12.sp, color = colors.ink3)
    }
}

/** Icon for a note kind, or null for any other kind. */
fun kindIcon(kind: String): ImageVector? = when (kind) {
    "meeting" -> Icons.Outlined.Groups
    "recording" -> Icons.Outlined.Mic
    "voice" -> Icons.Outlined.KeyboardVoice
    "call" -> Icons.Outlined.Call
    "web" -> Icons.Outlined.Language
    else -> null
}

/**
 * The searching flag changes both the heading and the hint. The longer text is only for a truly
 * empty notebook.
 */
@Composable
private fun EmptyNotes(colors: PaperColors, searching: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(NotesIcons.notes, null, tint = colors.ink3, modifier = Modifier.size(44.dp))
        Spacer(Modifier.height(12.dp))
        Text(if (searching) "No matching notes" else "No notes yet", fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, color = colors.ink)
        Spacer(Modifier.height(6.dp))
        Text(if (searching) "Try a different word or tag."
            else "Write, dictate or record a meeting. Notes are encrypted on this phone before they sync, so only your devices can read them.",
            fontSize = 14.sp, color = colors.ink2)
    }
}

/**
 * Its own code, busy and error state live only while this panel is composed, so they are cleared
 * once the key becomes Ready and the panel is removed.
 */
@Composable
private fun LockedPanel(colors: PaperColors, status: NotesKeys.Status) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var code by codeState
    var busy by busyState
    var err by errState
    PaperCard(colors, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Lock, null, tint = colors.green)
            Spacer(Modifier.width(10.dp))
            Text("Notes are locked on this phone", fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, color = colors.ink)
        }
        Spacer(Modifier.height(6.dp))
        Text(status.detail, fontSize = 13.sp, color = colors.ink2)
        Spacer(Modifier.height(10.dp))
        // Only in the Asking phase can the user repeat the request to their other devices.
        if (status.phase == NotesKeys.Phase.Asking) {
            GhostButton(colors, "Ask my other devices again", Icons.Outlined.Devices,
                onClick = { scope.launch { lockedPanel_askAgain() } })
        }
        // The recovery-code entry is offered both while waiting on other devices and when a
        // restore is required, so either route can unlock.
        if (status.phase == NotesKeys.Phase.NeedsRestore || status.phase == NotesKeys.Phase.Asking) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = code, onValueChange = { code = it }, singleLine = true,
                label = { Text("Recovery code") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // The button is enabled only when no restore is running and the code is non-blank.
            // busy is set before launching and is cleared by lockedPanel_restore, which also
            // reports errors into err.
            GreenButton(colors, if (busy) "Restoring\u2026" else "Restore notes", Icons.Outlined.Key,
                enabled = !busy && code.isNotBlank(),
                onClick = {
                    busy = true; err = null
                    scope.launch { lockedPanel_restore(context, codeState, errState, busyState) }
                })
            err?.let { Text(it, fontSize = 13.sp, color = colors.danger,
                modifier = Modifier.padding(top = 6.dp)) }
            Text("Without another device or your recovery code, notes made on lost devices can't be recovered.",
                fontSize = 12.sp, color = colors.ink3, modifier = Modifier.padding(top = 6.dp))
        }
        // In the Error phase the retry sends the same askOtherDevices request as the Asking
        // button. Any other phase shows only the detail text.
        if (status.phase == NotesKeys.Phase.Error) {
            GhostButton(colors, "Try again", Icons.Outlined.Refresh,
                onClick = { scope.launch { lockedPanel_askAgain() } })
        }
    }
}

/**
 * Reminds the user to back up the notes key. Where this phone can do the backup,
 * "Back up now" does it behind a biometric prompt using the account-key cipher.
 */
@Composable
private fun BackupNudge(colors: PaperColors) {
    val context = LocalContext.current
    // This is null when the context is not a FragmentActivity. In that case the button is hidden,
    // because Nc2Auth.run needs the activity to show its prompt.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    var hidden by remember { mutableStateOf(false) }
    // Once dismissed, nothing is drawn. Dismissal is kept only in this composable's remembered
    // state.
    if (hidden) return
    // Evaluated once when this composable enters composition, not on every recomposition.
    val canBackUp = remember { NotesKeys.canBackUp(context) }
    PaperCard(colors, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.CloudDone, null, tint = colors.warning, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Back up your notes key", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = colors.ink, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.Close, "Dismiss",
                modifier = Modifier.size(18.dp).clickable { hidden = true }, tint = colors.ink3)
        }
        // The text follows canBackUp alone, so a phone that can back up but has no
        // FragmentActivity still shows the seal-it text without the button.
        Text(if (canBackUp)
                "Seal it to your recovery code so you can read your notes if you lose every device."
            else "Your notes key is on this phone only until another device of yours opens Notes, or a phone that holds your account key backs it up.",
            fontSize = 13.sp, color = colors.ink2, modifier = Modifier.padding(top = 4.dp))
        if (canBackUp && activity != null) {
            Spacer(Modifier.height(8.dp))
            // Nc2Auth.run gets a factory for the account-key cipher and a success lambda that
            // receives the unlocked cipher and launches backupNudge_backup, which fills msg, and
            // the last lambda puts failure messages into msg too.
            GhostButton(colors, "Back up now", Icons.Outlined.Fingerprint, onClick = {
                Nc2Auth.run(activity, "Back up notes key",
                    { Nc2Admin.akDecryptCipher(context) },
                    { cipher ->
                        scope.launch { backupNudge_backup(context, cipher, msgState) }
                    },
                    { msg = it })
            })
        }
        // Shows the latest backup or authentication message. Each new message replaces the
        // previous one.
        msg?.let { Text(it, fontSize = 12.sp, color = colors.ink2, modifier = Modifier.padding(top = 6.dp)) }
    }
}
