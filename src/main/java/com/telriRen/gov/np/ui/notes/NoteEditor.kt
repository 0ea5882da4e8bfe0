package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.Reminder
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Host of the note editor (`Screen.NoteEdit`): owns the editor's state for the note in
 * `router.activeNoteId` (empty = a new note, seeded from `router.noteSeed` when set) and saves it on leave.
 */
@Composable
fun NoteEditorScreen(router: Router) {
    val c = paper()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bind the store to the signed-in user; the sync also sets up the notes key on a first device.
    LaunchedEffect(router.userId) { NotesRepo.init(ctx, router.userId); NotesRepo.syncNow() }

    // A new note gets its id at once, so every save of this editor writes the same note.
    val noteId = remember(router.activeNoteId) {
        router.activeNoteId?.takeIf { it.isNotEmpty() } ?: NotesRepo.newId()
    }
    val existing = remember(noteId) { NotesRepo.get(noteId) }
    // The post-call prompt's offer seeds a new note once; it is used up here.
    val seed = remember(noteId) { if (existing == null) router.noteSeed.also { router.noteSeed = null } else null }
    val kind = existing?.kind ?: "note"
    val source = existing?.source ?: seed?.kind ?: ""

    val titleState = remember(noteId) { mutableStateOf(existing?.title ?: seed?.title ?: "") }
    val bodyState = remember(noteId) { mutableStateOf(TextFieldValue(existing?.body ?: "")) }
    val tagsState = remember(noteId) { mutableStateOf(existing?.tags ?: emptyList()) }
    val pinnedState = remember(noteId) { mutableStateOf(existing?.pinned ?: false) }
    val filesState = remember(noteId) { mutableStateOf(existing?.files ?: emptyList()) }
    // A new note opens for writing, an existing one for reading.
    val editingState = remember(noteId) { mutableStateOf(existing == null) }
    val savedState = remember(noteId) { mutableStateOf<Note?>(null) }
    val saveErrState = remember(noteId) { mutableStateOf<String?>(null) }
    val menuState = remember { mutableStateOf(false) }
    val tagDialogState = remember { mutableStateOf(false) }
    val noteReminderState = remember { mutableStateOf(false) }
    val consentState = remember { mutableStateOf(false) }
    val minutesState = remember { mutableStateOf(false) }
    val askSpeakersState = remember { mutableStateOf(false) }
    val sharingState = remember { mutableStateOf(false) }
    val confirmDeleteState = remember { mutableStateOf(false) }
    val linkDialogState = remember { mutableStateOf(false) }
    val dictatingState = remember { mutableStateOf(false) }
    val actionLineState = remember { mutableStateOf<Markdown.Line?>(null) }
    val summarizingState = remember { mutableStateOf(false) }
    val summaryState = remember { mutableStateOf<NotesRepo.Summary?>(null) }

    val isEmpty = titleState.value.isBlank() && bodyState.value.text.isBlank() && filesState.value.isEmpty()

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            pickImage(noteId, ctx, uri, isEmpty, existing, kind, source, savedState, titleState,
                bodyState, tagsState, pinnedState, filesState, saveErrState)
        }
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) dictatingState.value = true
    }

    val reminders by NotesRepo.reminders.collectAsState()
    val mine = reminders.filter { it.linkedNoteId == noteId && it.status == "pending" }

    BackHandler {
        leave(scope, router, isEmpty, existing, noteId, kind, source, savedState, titleState, bodyState,
            tagsState, pinnedState, filesState, saveErrState)
    }

    NoteEditorScreen(
        c, existing, bodyState, editingState, tagsState, savedState, saveErrState, scope, router,
        isEmpty, noteId, kind, source, titleState, pinnedState, filesState, menuState, ctx,
        tagDialogState, noteReminderState, consentState, minutesState, askSpeakersState, sharingState,
        confirmDeleteState, linkDialogState, pickImage, micPermission, dictatingState, actionLineState,
        mine, summarizingState, summaryState,
    )
}

/** The note as the editor holds it now, on top of the stored copy (or a fresh note when there is none). */
internal fun currentNote(
    existing: Note?,
    noteId: String?,
    kind: String?,
    source: String?,
    saved: MutableState<Note?>,
    title: MutableState<String>,
    body: MutableState<TextFieldValue>,
    tags: MutableState<List<String>>,
    pinned: MutableState<Boolean>,
    files: MutableState<List<NoteFile>>,
): Note {
    val now = System.currentTimeMillis()
    val base = noteId?.let { NotesRepo.get(it) } ?: saved.value ?: existing
        ?: Note(id = noteId ?: NotesRepo.newId(), version = 0, createdMs = now,
            kind = kind ?: "note", source = source?.ifEmpty { null })
    return base.copy(title = title.value.trim(), body = body.value.text, tags = tags.value,
        pinned = pinned.value, files = files.value)
}

/**
 * Saves the editor's note. A new note with nothing in it is not saved, and an unchanged note is not
 * written again. The stored note lands in [saved]; a failure's message lands in [saveErr].
 */
internal suspend fun persistNote(
    isEmpty: Boolean,
    existing: Note?,
    noteId: String?,
    kind: String?,
    source: String?,
    saved: MutableState<Note?>,
    title: MutableState<String>,
    body: MutableState<TextFieldValue>,
    tags: MutableState<List<String>>,
    pinned: MutableState<Boolean>,
    files: MutableState<List<NoteFile>>,
    saveErr: MutableState<String?>,
) {
    if (isEmpty && existing == null && saved.value == null) return
    val n = currentNote(existing, noteId, kind, source, saved, title, body, tags, pinned, files)
    val stored = NotesRepo.get(n.id)
    if (stored != null && stored.title == n.title && stored.body == n.body && stored.tags == n.tags &&
        stored.pinned == n.pinned && stored.files == n.files) {
        saved.value = stored; saveErr.value = null
        return
    }
    try {
        val out = NotesRepo.save(n.copy(editedMs = System.currentTimeMillis()))
        saved.value = NotesRepo.get(out.id) ?: out
        saveErr.value = null
    } catch (t: Throwable) {
        if (t is kotlinx.coroutines.CancellationException) throw t
        saveErr.value = t.message ?: "Couldn't save the note"
    }
}

/** Back from the editor: save, then go back; on a failed save stay, so the error shows and nothing is lost. */
internal fun leave(
    scope: CoroutineScope,
    router: Router,
    isEmpty: Boolean,
    existing: Note?,
    noteId: String?,
    kind: String?,
    source: String?,
    saved: MutableState<Note?>,
    title: MutableState<String>,
    body: MutableState<TextFieldValue>,
    tags: MutableState<List<String>>,
    pinned: MutableState<Boolean>,
    files: MutableState<List<NoteFile>>,
    saveErr: MutableState<String?>,
) {
    scope.launch {
        persistNote(isEmpty, existing, noteId, kind, source, saved, title, body, tags, pinned, files, saveErr)
        if (saveErr.value == null) router.back()
    }
}

/** The line under the title: when the note was made and edited, where it came from, and its tags. */
@Composable
internal fun MetaLine(c: PaperColors, note: Note?, source: String, tags: List<String>) {
    val parts = buildList {
        if (note != null) {
            val edited = note.editedMs.takeIf { it > 0 } ?: note.updatedMs
            if (edited > 0) add("Edited " + NotesFormat.whenShort(edited))
            else if (note.createdMs > 0) add(NotesFormat.whenShort(note.createdMs))
        }
        if (source.isNotBlank()) add(source)
        tags.forEach { add("#$it") }
    }
    if (parts.isNotEmpty()) {
        Text(parts.joinToString(" · "), color = c.ink3, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Formatting strip under the edit field. The lambdas, in order: set a line prefix, wrap the
 * selection in a mark, insert a link, insert a photo, dictate, act on the current line.
 */
@Composable
internal fun EditorToolbar(
    c: PaperColors,
    onPrefix: (String) -> Unit,
    onWrap: (String) -> Unit,
    onLink: () -> Unit,
    onImage: () -> Unit,
    onDictate: () -> Unit,
    onActionLine: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(color = c.border)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp)) {
            @Composable
            fun tool(icon: ImageVector, label: String, onClick: () -> Unit) =
                IconButton(onClick = onClick) { Icon(icon, label, tint = c.ink2) }
            tool(Icons.Outlined.Title, "Heading") { onPrefix("## ") }
            tool(Icons.Outlined.FormatBold, "Bold") { onWrap("**") }
            tool(Icons.Outlined.FormatItalic, "Italic") { onWrap("_") }
            tool(Icons.Outlined.FormatListBulleted, "Bullet list") { onPrefix("- ") }
            tool(Icons.Outlined.CheckBox, "Checkbox") { onPrefix("- [ ] ") }
            tool(Icons.Outlined.Link, "Insert link", onLink)
            tool(Icons.Outlined.Image, "Insert photo", onImage)
            tool(Icons.Outlined.Mic, "Dictate", onDictate)
            tool(Icons.Outlined.TouchApp, "Act on this line", onActionLine)
        }
    }
}

/** Edits the note's tags as one comma- or space-separated line; confirms the cleaned, de-duplicated list. */
@Composable
internal fun TagDialog(
    c: PaperColors,
    current: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    var text by remember { mutableStateOf(current.joinToString(", ")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.surface,
        title = { Text("Tags") },
        text = {
            OutlinedTextField(text, { text = it }, label = { Text("Tags, separated by commas") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(text.split(',', ' ').map { it.trim().removePrefix("#").lowercase() }
                    .filter { it.isNotEmpty() }.distinct())
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks for a link's address and an optional label. */
@Composable
internal fun LinkDialog(c: PaperColors, onDismiss: () -> Unit, onInsert: (String, String) -> Unit) {
    var label by remember { mutableStateOf("") }
    var href by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.surface,
        title = { Text("Insert link") },
        text = {
            Column {
                OutlinedTextField(href, { href = it.trim() }, label = { Text("Address") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(label, { label = it }, label = { Text("Text (optional)") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(enabled = href.isNotBlank(), onClick = {
                onInsert(label.trim(), if ("://" in href || href.startsWith("mailto:")) href else "https://$href")
            }) { Text("Insert") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Dictation through the platform speech recognizer, in the language set in NotesSettings. The
 * heard text shows as it comes; Insert hands it to [onText] and closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DictationSheet(c: PaperColors, onDismiss: () -> Unit, onText: (String) -> Unit) {
    val ctx = LocalContext.current
    var heard by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Listening\u2026") }
    DisposableEffect(Unit) {
        val available = SpeechRecognizer.isRecognitionAvailable(ctx)
        val sr = if (available) SpeechRecognizer.createSpeechRecognizer(ctx) else null
        if (sr == null) {
            status = "Speech recognition isn't available on this phone"
        } else {
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) { status = "Listening\u2026" }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() { status = "Processing\u2026" }
                override fun onError(error: Int) {
                    status = if (error == SpeechRecognizer.ERROR_NO_MATCH) "Didn't catch that" else "Dictation stopped"
                }
                override fun onResults(results: Bundle?) {
                    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { heard = it }
                    status = "Done"
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        ?.takeIf { it.isNotBlank() }?.let { heard = it }
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            val lang = NotesSettings.dictationLang(ctx)
            sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
        }
        onDispose { sr?.destroy() }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text("Dictate", color = c.ink, fontSize = 17.sp)
            Text(status, color = c.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Text(heard.ifEmpty { "\u2026" }, color = c.ink, fontSize = 16.sp)
            Spacer(Modifier.height(12.dp))
            Row {
                TextButton(onClick = onDismiss) { Text("Cancel") }
                TextButton(enabled = heard.isNotBlank(), onClick = { onText(heard); onDismiss() }) { Text("Insert") }
            }
        }
    }
}

/** Puts [text] in place of the selection (or at the cursor) and moves the cursor after it. */
internal fun insertAtCursor(v: TextFieldValue, text: String): TextFieldValue {
    val start = v.selection.min.coerceIn(0, v.text.length)
    val end = v.selection.max.coerceIn(0, v.text.length)
    val out = v.text.substring(0, start) + text + v.text.substring(end)
    return TextFieldValue(out, TextRange(start + text.length))
}

/** Puts [line] on a line of its own after the cursor's line, with the cursor after it. */
internal fun TextFieldValue.insertLine(line: String): TextFieldValue {
    val at = text.indexOf('\n', selection.max.coerceIn(0, text.length)).let { if (it < 0) text.length else it }
    val before = text.substring(0, at)
    val lead = if (before.isEmpty() || before.endsWith("\n")) "" else "\n"
    val out = before + lead + line + text.substring(at)
    return TextFieldValue(out, TextRange(before.length + lead.length + line.length))
}

/** The picked photo as JPEG bytes, downscaled for a note; null when it can't be read. */
internal suspend fun jpegBytes(context: Context, uri: Uri): ByteArray? = context.downscaleJpeg(uri)

/** Decodes the image at [uri] to at most 1600 px on its long side and re-encodes it as JPEG (quality 85). */
internal fun Context.downscaleJpeg(uri: Uri, maxSide: Int = 1600): ByteArray? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit } ?: return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bmp = contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    val long = maxOf(bmp.width, bmp.height)
    val scaled = if (long > maxSide) {
        val f = maxSide.toFloat() / long
        Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt().coerceAtLeast(1), (bmp.height * f).toInt().coerceAtLeast(1), true)
    } else bmp
    ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}.getOrNull()

/**
 * The sheet of actions for one line of a note ([ActionItemSheetContent]): reminder, calendar entry
 * or task at a picked time, done / not done for a checklist line, copy. [onCreated] gets the message to show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ActionItemSheet(
    c: PaperColors,
    line: String,
    projectId: String?,
    assignedTo: String,
    isChecked: Boolean,
    onToggleCheck: (() -> Unit)?,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    saveNote: suspend () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf<ActionKind?>(null) }
    val clean = remember(line) { Markdown.stripInline(line).trim().take(300) }
    val content = ActionItemSheetContent(c, clean, isChecked, onToggleCheck, onDismiss, onCreated, ctx, busy, err, picking)
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        with(content) { Content() }
    }
    picking.value?.let { kind ->
        DateTimePickerDialog(
            c = c,
            title = when (kind) {
                ActionKind.Reminder -> "Remind me at"
                ActionKind.Calendar -> "Calendar start"
                ActionKind.Task -> "Task due"
            },
            showRepeat = kind == ActionKind.Reminder,
            onDismiss = { picking.value = null },
            onPicked = { millis, repeat ->
                picking.value = null; busy.value = true; err.value = null
                scope.launch {
                    // The note is saved first, as for the editor's own reminder, so a new note's reminder is listed on it.
                    saveNote()
                    sendActionItem(clean, kind, millis, repeat, projectId, ctx, assignedTo, onCreated,
                        { err.value = it }, { busy.value = it })
                }
            },
        )
    }
}
