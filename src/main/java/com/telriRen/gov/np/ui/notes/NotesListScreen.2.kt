/*
 * Shows the user's notes as a searchable, tag-filtered list and gates that list behind the notes
 * key state. Notes are collected from the repo's flow into local state, then filtered by the
 * search text and the selected tag before the lazy list renders them. Sync status sets the top bar
 * subtitle, and the key phase decides which top bar actions appear, whether the lock panel shows
 * and whether the backup reminder shows. The lock panel starts unlock or restore calls in a
 * coroutine. The screen only sees the outcome when the keys' status flow emits a new phase.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NotesKeys
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun NotesListScreen(p: PaddingValues) {
    val c = LocalPaper.current
    val app = LocalAppGraph.current
    val router = LocalRouter.current
    // remember without keys fixes repo and keys at first composition, so a later change in the app
    // graph is not picked up here.
    val repo = remember { app?.notesRepo }
    val keys = remember { app?.notesKeys }
    // When repo or keys is null, a remembered default status stands in, so the subtitle and phase
    // checks below always have a value to read.
    val sync by repo?.sync?.collectAsState() ?: remember { mutableStateOf(NotesRepo.SyncStatus()) }
    val keyStatus by keys?.status?.collectAsState() ?: remember { mutableStateOf(NotesKeys.Status()) }
    var notes by remember { mutableStateOf<List<Note>>(emptyList()) }
    // Separates "no emission yet" from "an empty list arrived". The empty-state message waits for
    // the first emission, and until then an empty LazyColumn is drawn.
    var loaded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf<String?>(null) }
    var settings by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<Note?>(null) }

    // collect never returns on its own, so this runs until the screen leaves composition or repo
    // changes. Each emission replaces the whole list and marks it loaded.
    LaunchedEffect(repo) {
        if (repo != null) {
            repo.notes.collect {
                notes = it
                loaded = true
            }
        }
    }
    // Recomputed only when notes, query or tag change. For example, query "  Plan " becomes "plan"
    // and matches a title "Weekly PLAN". The tag test is exact and case-sensitive, while the query
    // test ignores case and also searches tags.
    val shown = remember(notes, query, tag) {
        val q = query.trim().lowercase()
        notes.filter { n ->
            (tag == null || tag in n.tags) &&
                (q.isBlank() || n.title.lowercase().contains(q) || n.body.lowercase().contains(q) || n.tags.any { it.lowercase().contains(q) })
        }
    }
    // Deduplicated, then sorted in plain string order, which is case-sensitive. For example, ["b",
    // "A", "b"] becomes ["A", "b"].
    val tags = remember(notes) { notes.flatMap { it.tags }.distinct().sorted() }

    Column(Modifier.fillMaxSize().padding(p).statusBarsPadding()) {
        GlobalTopBar(title = "Notes",
            subtitle = when {
                // Checked in order, so a running sync wins over offline or error. An error only
                // shows when the sync is neither running nor offline.
                sync.running -> "Syncing…"
                sync.offline -> "Offline · saved on this phone"
                sync.error != null -> "Couldn't sync · saved on this phone"
                else -> "End-to-end encrypted"
            },
            onBack = { router.go(router.notesReturn) },
            actions = buildList {
                add(TopAction(NotesIcons.Today, "Today") { router.go(Screen.Today) })
                add(TopAction(Icons.Outlined.Settings, "Notes settings") { settings = true })
                // The recorder action is offered only once the keys reach Ready.
                if (keyStatus.phase == NotesKeys.Phase.Ready) {
                    add(TopAction(Icons.Outlined.Mic, "Record a meeting") { router.go(Screen.Recorder) })
                }
            })
        // Locked? A slim panel to enter the passphrase / recovery code.
        when (keyStatus.phase) {
            // Only these three phases show the panel. Any other phase draws nothing here.
            NotesKeys.Phase.Asking, NotesKeys.Phase.NeedsRestore, NotesKeys.Phase.Error -> LockedPanel(c, keyStatus)
            else -> Unit
        }
        // Backup reminder once the notes are unlocked.
        if (keyStatus.needsBackup && keyStatus.phase == NotesKeys.Phase.Ready) BackupNudge(c)

        // Search row with a rounded background. The text field takes the remaining width between
        // the search icon and the clear icon.
        Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface2).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Search, null, Modifier.size(18.dp), c.ink3)
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder sits in the same Box under the field and disappears as soon as
                // the query has any character, including a space.
                if (query.isEmpty()) Text("Search notes", color = c.ink3, fontSize = 15.sp)
                androidx.compose.foundation.text.BasicTextField(value = query, onValueChange = { query = it }, singleLine = true, textStyle = androidx.compose.ui.text.TextStyle(color = c.ink, fontSize = 15.sp), cursorBrush = SolidColor(c.green), modifier = Modifier.fillMaxWidth())
            }
            // Clearing the query also removes the placeholder condition, so the hint returns.
            if (query.isNotEmpty()) Icon(Icons.Filled.Close, "Clear", Modifier.size(18.dp).clickable { query = "" }, c.ink3)
        }
        // Tag filter chips.
        if (tags.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "All" is selected exactly when no tag filter is set.
                PaperChip(c, "All", tag == null) { tag = null }
                // Tapping the selected chip clears the filter, and tapping any other chip switches
                // to that tag.
                tags.forEach { t -> PaperChip(c, "#$t", tag == t) { tag = if (tag == t) null else t } }
            }
        }

        // A query of only spaces counts as not searching, which matches the filter above treating
        // a blank query as no filter.
        if (loaded && shown.isEmpty()) EmptyNotes(c, query.isNotBlank() || tag != null)
        else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp, top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Compose rejects duplicate keys, so every note id in the list must be unique.
            items(shown, key = { it.id }) { n ->
                Box {
                    // The last lambda opens this card's menu by storing the note in menuFor.
                    NotePreviewCard(c, n, formatWhen(n.updatedAt), { router.go(Screen.Note(n.id)) }, { menuFor = n })
                    // Comparing ids rather than instances keeps the menu open when a fresh
                    // emission replaces the Note object with the same id. Only one card's menu can
                    // be open at a time.
                    androidx.compose.material3.DropdownMenu(expanded = menuFor?.id == n.id, onDismissRequest = { menuFor = null }) {
                        // The menu is closed before navigating so it is not left open on return.
                        androidx.compose.material3.DropdownMenuItem(text = { Text("Send via Through") }, onClick = { menuFor = null; router.go(Screen.Through(n.id)) })
                    }
                }
            }
        }
    }

}

/**
 * Both the restore and unlock calls are only launched from here. Success or failure is visible
 * only through the keys' status, which switches the panel away or keeps it.
 */
@Composable
private fun LockedPanel(c: PaperColors, s: NotesKeys.Status?) {
    // Both inputs are remembered in this panel, so typed text is lost whenever the panel leaves
    // composition.
    val unlockPass = remember { mutableStateOf("") }
    val restoreKey = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(14.dp)).background(c.surface2).padding(14.dp)) {
        Text(if (s?.phase == NotesKeys.Phase.NeedsRestore) "Enter your backup code" else "Unlock your notes", fontWeight = FontWeight.Bold, color = c.ink, fontSize = 16.sp)
        Text(if (s?.phase == NotesKeys.Phase.NeedsRestore) "This device doesn't have your key yet." else "Open them with your passphrase.", color = c.ink2, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Only NeedsRestore asks for a backup code. Asking, Error and a null status all fall to
        // the passphrase branch.
        if (s?.phase == NotesKeys.Phase.NeedsRestore) {
            NoteField(c, restoreKey, "e.g. KMBX-RTPD-X7HC-YREP-BLPY", sub = true)
            val app = LocalAppGraph.current
            val scope = rememberCoroutineScope()
            // The code is copied before the field is cleared, because the launched call runs
            // later. The field is emptied right away whatever the call's result.
            Button(enabled = restoreKey.value.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = Color.White),
                onClick = { val code = restoreKey.value; scope.launch { app?.notesKeys?.restoreWithRecoveryCode(code) }; restoreKey.value = "" }) { Text("Restore") }
        } else {
            NoteField(c, unlockPass, "Passphrase", sub = false)
            val app = LocalAppGraph.current
            val scope = rememberCoroutineScope()
            // Same pattern as restore: the passphrase is captured, the unlock call is launched,
            // and the field is cleared at once.
            Button(enabled = unlockPass.value.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = Color.White),
                onClick = { val pass = unlockPass.value; scope.launch { app?.notesKeys?.unlock(pass) }; unlockPass.value = "" }) { Text("Unlock") }
        }
    }
}

@Composable
private fun BackupNudge(c: PaperColors) {
    // Text only, with no action attached. It appears while the keys report needsBackup in the
    // Ready phase.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(c.surface2).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Save a backup code so you can restore your notes on another device.", color = c.ink2, fontSize = 13.sp)
    }
}

@Composable
private fun EmptyNotes(c: PaperColors, searching: Boolean) {
    // Fills the space the list would use and centres the icon and the two lines.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Filled.Edit, null, Modifier.size(34.dp), c.green)
        Spacer(Modifier.height(12.dp))
        // The searching flag picks between the no-match text and the first-use text.
        Text(if (searching) "No matching notes" else "No notes yet", fontWeight = FontWeight.Bold, color = c.ink, fontSize = 16.sp)
        Text(if (searching) "Try a different search or tag." else "Tap the pencil to write your private, end-to-end-encrypted note.", color = c.ink2, fontSize = 13.sp)
    }
}

/**
 * Date takes epoch milliseconds. The output uses US month abbreviations, a day without a leading
 * zero and a four-digit year, in the device's default time zone.
 */
private fun formatWhen(ts: Long): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(ts))
