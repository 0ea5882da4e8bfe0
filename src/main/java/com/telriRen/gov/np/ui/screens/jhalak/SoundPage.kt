/*
 * Shows one sound's page. It loads the sound, then pages through the videos that use it into a
 * three-column grid, where a full-width header row sits first and a footer row drives further
 * loading. The sound, error, note and dialog flags are held as MutableState objects. The header
 * item, the menu content and the dialogs can therefore read and write the same values. The report
 * and edit dialogs call the API themselves and report back through callbacks, and the page then
 * closes the dialog and shows a note or swaps in the edited sound.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

private val SOUND_REASONS = listOf(
    "copyright" to "Copyright (it's someone else's work)",
    "offensive" to "Offensive",
    "spam" to "Spam or misleading",
    "other" to "Something else",
)

/** A sound's own page: its header, the ready videos that use it (paged), and the signed-in menu. */
@Composable
fun SoundScreen(router: Router, soundId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val uri = LocalUriHandler.current
    // The sound, list, cursor and end flag are keyed to soundId, so a different sound starts from
    // an empty page state. The state object is kept alongside the delegate so it can be handed to
    // child composables that write it.
    val soundState = remember(soundId) { mutableStateOf<JhalakApi.Sound?>(null) }
    var sound by soundState
    val items = remember(soundId) { mutableStateListOf<JhalakApi.Video>() }
    var cursor by remember(soundId) { mutableStateOf<String?>(null) }
    var end by remember(soundId) { mutableStateOf(false) }
    // These flags have no key, so they survive a soundId change within the same composition.
    var loading by remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    val showReportState = remember { mutableStateOf(false) }
    var showReport by showReportState
    val showEditState = remember { mutableStateOf(false) }
    var showEdit by showEditState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val preview = rememberSoundPreview()
    // An empty userId counts as signed out, which hides the overflow menu.
    val signed = router.userId.isNotEmpty()

    // Fetches the next page of ready videos, skipping ones already listed.
    suspend fun loadMore() {
        // Both the first-load effect and the footer effect call this. The loading flag blocks a
        // second fetch while one is in flight, and end blocks fetches after the last page.
        if (loading || end) return
        loading = true
        // Asks for 24 videos after cursor, and a null cursor means the first page. On
        // cancellation, loading is reset before rethrowing so a later call can run. Any other
        // failure sets end, which removes the footer so paging stops instead of retrying.
        runCatching { JhalakApi.soundItems(soundId, cursor, 24) }
            .onSuccess {
                // Keeps only ready videos whose ids aren't listed yet, which also keeps the grid
                // keys unique. For example, a page of A, B, C where B isn't ready and C is already
                // shown adds only A. A null next_cursor marks the last page.
                items.addAll(it.items.filter { v -> v.isReady && items.none { e -> e.id == v.id } }); cursor = it.next_cursor; end = it.next_cursor == null
            }
            .onFailure { if (it is CancellationException) { loading = false; throw it }; end = true }
        loading = false
    }

    // Fetches the sound first, then the first page. The page load runs even if the sound fails.
    LaunchedEffect(soundId) {
        runCatching { JhalakApi.sound(soundId) }.onSuccess { sound = it }
            .onFailure { err = if ((it as? JhalakApi.JhalakError)?.notFound == true) "This sound is no longer available." else "Couldn't load this sound. Try again." }
        loadMore()
    }

    DarkSystemBars()
    Column(Modifier.fillMaxSize().background(Jx.dark)) {
        // The back action stops the preview before calling onBack, as the successful delete does
        // too.
        JTopBar("Sound", { preview.stop(); onBack() }, dark = true, actions = {
            if (sound != null && signed) {
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Outlined.MoreVert, null, tint = Jx.onDark)
                    }
                    DropdownMenu(menu, { menu = false }) {
                        sound?.let { SoundPageSoundScreenMenuContent(it, menuState, showEditState, confirmDeleteState, showReportState) }
                    }
                }
            }
        })

        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The header spans all three columns and shares the sound, error and note holders with
            // the page.
            item(span = { GridItemSpan(maxLineSpan) }) {
                SoundScreenItem(soundState, errState, preview, router, uri, haptic, signed, noteState)
            }
            items(items, key = { it.id }) { video ->
                VideoGridThumbPauseAware(video, items, radius = 0.dp) { preview.stop() }
            }
            // The footer exists while more pages may come, and composing it starts loadMore.
            // Keying the effect on items.size and cursor reruns it after each page, so if a page
            // adds 3 videos and the footer stays on screen, the next page is fetched at once. Once
            // end is set and nothing was listed, an empty footer replaces it, but only after the
            // sound has loaded.
            if (!end) item(span = { GridItemSpan(maxLineSpan) }) {
                // Reaching the footer pulls the next page.
                LaunchedEffect(items.size, cursor) { loadMore() }
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp))
                }
            }
            else if (items.isEmpty() && sound != null) item(span = { GridItemSpan(maxLineSpan) }) { EmptySoundFooter() }
        }
    }

    // A local val lets the dialog lambdas use the sound as non-null.
    val s = sound
    // A sent report closes the dialog and shows the dialog's message as a note.
    if (showReport && s != null) ReportSoundDialog(s.id, { showReport = false }, { msg -> showReport = false; note = msg })
    if (showEdit && s != null)
        // The sound returned by the server replaces the one shown, and a "Saved." note appears.
        EditSoundDialog(s, { showEdit = false }, { updated -> showEdit = false; sound = updated; note = "Saved." })
    // Confirming clears the flag and launches the delete in the page's scope. The page is left
    // only on success; a failure keeps it open with a note.
    if (confirmDelete && s != null) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete = false
                scope.launch {
                    runCatching { JhalakApi.deleteSound(s.id) }
                        .onSuccess { preview.stop(); onBack() }
                        .onFailure { note = "Couldn't remove this sound. Try again." }
                }
            }) { Text("Remove") }
        },
        dismissButton = {
            TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
        },
        title = { Text("Remove this sound?") },
        text = { Text("Videos that used it keep their audio.") },
    )
}

/** Report a sound; a copyright report also asks for the claimant and the original work. */
@Composable
fun ReportSoundDialog(soundId: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // reason stays null until a choice is made, and Send stays disabled until then and while a
    // send runs.
    var reason by remember { mutableStateOf<String?>(null) }; var noteText by remember { mutableStateOf("") }
    var claimant by remember { mutableStateOf("") }; var original by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }; var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope(); val uri = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = reason != null && !busy, onClick = {
                val c = reason ?: return@TextButton; busy = true; err = null
                scope.launch {
                    try { JhalakApi.reportSound(soundId, c, noteText, claimant, original); onDone("Report sent.") }
                    catch (e: Throwable) { err = "Couldn't send report. Try again." } finally { busy = false }
                }
            }) { Text("Send report") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Report this sound") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SOUND_REASONS.forEach { (id, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason = id }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        RadioButton(selected = reason == id, onClick = { reason = id }); Text(label, fontSize = 14.sp)
                    }
                }
                // Extra fields shown only for a copyright report.
                if (reason == "copyright") {
                    // Input is cut with take to 200, 300 and 500 characters for the three fields,
                    // so pasted longer text keeps only its start.
                    OutlinedTextField(value = claimant, onValueChange = { claimant = it.take(200) },
                        label = { Text("Rights holder / claimant") }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                    OutlinedTextField(value = original, onValueChange = { original = it.take(300) },
                        label = { Text("The original work you own") }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                    Text("Copyright policy", color = Jx.green, fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 6.dp).clickable { uri.openUri("https://app.example/legal/copyright") })
                }
                OutlinedTextField(
                    value = noteText, onValueChange = { noteText = it.take(500) },
                    label = { Text("Add context (optional)") },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp), minLines = 2,
                )
                // A send error appears at the end of the scrolling content and is cleared on the
                // next attempt.
                err?.let { Text(it, color = Jx.live, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
    )
}

/** Owner's editor for a sound's names, category, moods and visibility. */
@Composable
fun EditSoundDialog(s: JhalakApi.Sound, onDismiss: () -> Unit, onSaved: (JhalakApi.Sound) -> Unit) {
    // Fields are seeded from s when the dialog first composes. Edits stay local until Save.
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(s.title) }
    // A null Nepali title shows as an empty field and is sent back as an empty string.
    var titleNe by remember { mutableStateOf(s.title_ne ?: "") }
    var category by remember { mutableStateOf(s.category) }
    // At most five moods are carried in, so a sound with seven starts with its first five.
    val moods = remember { mutableStateListOf<String>().also { it.addAll(s.moods.take(5)) } }
    var visibility by remember { mutableStateOf(s.visibility) }
    var categories by remember { mutableStateOf<List<JhalakApi.SoundCategory>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }; var err by remember { mutableStateOf<String?>(null) }

    // Categories start empty. A failed fetch is swallowed and leaves the dropdown with an empty
    // list.
    LaunchedEffect(Unit) { runCatching { categories = JhalakApi.soundCategories() } }

    // The platform default width is turned off so the column's fillMaxWidth(0.94f) sets the dialog
    // width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth(0.94f).clip(RoundedCornerShape(16.dp)).background(Jx.dark).padding(16.dp),
        ) {
            Text("Edit sound", color = Jx.onDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // weight with fill = false lets the fields shrink and scroll when they are tall, so
            // the button row below stays on screen.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(title, { title = it.take(80) }, Modifier.fillMaxWidth(), label = { Text("Sound name") },
                    singleLine = true, colors = darkFieldColors())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(titleNe, { titleNe = it.take(80) }, Modifier.fillMaxWidth(), label = { Text("Nepali name (optional)") },
                    singleLine = true, colors = darkFieldColors())
                Spacer(Modifier.height(10.dp))
                CategoryDropdown(categories, category) { category = it }
                Spacer(Modifier.height(10.dp))
                MoodChips(moods)
                Spacer(Modifier.height(8.dp))
                // Visibility is held as the strings "private" or "public", and the selected option
                // follows the current value.
                VisOption("Only me", "Hidden from everyone else. Videos that used it keep their audio.", visibility == "private") { visibility = "private" }
                VisOption("Others can use this sound", "Credited to your @handle with a link back to your profile.", visibility == "public") { visibility = "public" }
                err?.let { Text(it, color = Color(0xFFFFB4BC), fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // Save needs a non-blank title and no save in progress. busy is reset in finally
                // whether the call succeeds or fails.
                TextButton(enabled = !busy && title.isNotBlank(), onClick = {
                    busy = true; err = null
                    scope.launch {
                        // A snapshot of the moods list is sent, and the sound the server returns
                        // goes to onSaved.
                        try { onSaved(JhalakApi.editSound(s.id, title, titleNe, category, moods.toList(), visibility)) }
                        catch (e: Throwable) { err = "Couldn't save. Try again." } finally { busy = false }
                    }
                }) { Text("Save") }
            }
        }
    }
}
