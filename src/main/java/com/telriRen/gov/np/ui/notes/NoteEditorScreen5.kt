/*
 * Lays out the note editor: a top bar with a status subtitle and an overflow menu, then either
 * editable title and body fields with a Markdown toolbar, or a read-only list of parsed lines with
 * the note's reminders. Every piece of state lives in MutableState holders passed in by the
 * caller. Most menu items and buttons only raise a boolean flag, and the dialog or sheet tied to
 * that flag is composed below whenever it is true. Results are written back into the same holders,
 * chiefly bodyState, tagsState and summaryState. Saving, leaving, reminders and summaries are
 * handed to helpers that receive the same bundle of states. Body edits always replace bodyState
 * with a fresh TextFieldValue, so the text and the cursor change together.
 */
package com.telriRen.gov.np.ui.notes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.Reminder
import com.telriRen.gov.np.ui.theme.PaperColors

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Content of the note editor: top bar, the edit or read body, and the dialogs and sheets it opens.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteEditorScreen(
    c: PaperColors,
    existing: Note?,                              // null = new note
    bodyState: MutableState<TextFieldValue>,
    editingState: MutableState<Boolean>,
    tagsState: MutableState<List<String>>,
    savedState: MutableState<Note?>,              // note after the first save
    saveErrState: MutableState<String?>,
    scope: CoroutineScope,
    router: Router,
    isEmpty: Boolean,
    noteId: String,
    kind: String,
    source: String,
    titleState: MutableState<String>,
    pinnedState: MutableState<Boolean>,
    filesState: MutableState<List<NoteFile>>,
    menuState: MutableState<Boolean>,
    ctx: Context,
    tagDialogState: MutableState<Boolean>,
    noteReminderState: MutableState<Boolean>,
    consentState: MutableState<Boolean>,
    minutesState: MutableState<Boolean>,
    askSpeakersState: MutableState<Boolean>,
    sharingState: MutableState<Boolean>,
    confirmDeleteState: MutableState<Boolean>,
    linkDialogState: MutableState<Boolean>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    dictatingState: MutableState<Boolean>,
    actionLineState: MutableState<Markdown.Line?>,
    mine: List<Reminder>,                         // reminders shown under the note
    summarizingState: MutableState<Boolean>,
    summaryState: MutableState<NotesRepo.Summary?>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // ── top strip ────────────────────────────────────────────────────────
        val topTitle = if (existing == null && savedState.value == null) "New note" else ""
        // A save error wins over everything else. Otherwise, once a save has happened, a dirty
        // note reads "Saved on this phone" and a clean one reads "Synced". With no error and no
        // saved note the subtitle is null. The title above reads "New note" only while there is
        // neither an existing note nor a saved one.
        val subtitle = saveErrState.value
            ?: savedState.value?.let { if (it.dirty) "Saved on this phone" else "Synced" }
        // Back hands leave() every edited field plus saveErrState, so whatever it does on exit
        // sees the current title, body, tags, pin and files. The remembered false flag passed to
        // NoteEditorTopBarActions belongs to the trailing slot and is separate from menuState.
        PaperTopBar(
            c = c,
            title = topTitle,
            subtitle = subtitle,
            onBack = {
                leave(scope, router, isEmpty, existing, noteId, kind, source,
                    savedState, titleState, bodyState, tagsState, pinnedState,
                    filesState, saveErrState)
            },
            trailing = {
                NoteEditorTopBarActions(pinnedState, editingState, c, remember { mutableStateOf(false) }, ctx, isEmpty, kind, tagDialogState,
                    noteReminderState, consentState, minutesState, filesState, askSpeakersState, sharingState, confirmDeleteState)
                Box(contentAlignment = Alignment.Center) {
                    // The overflow button only opens the menu, and most items below close it again
                    // as they set their own flag.
                    IconButton(onClick = { menuState.value = true }) {
                        // The label is the vertical ellipsis character.
                        Text("\u22EE", color = c.ink)
                    }
                    DropdownMenu(
                        expanded = menuState.value,
                        onDismissRequest = { menuState.value = false },
                    ) {
                        // This item sits outside the isEmpty check, so an empty note still offers
                        // Edit and Done editing.
                        DropdownMenuItem(
                            text = { Text(if (editingState.value) "Done editing" else "Edit") },
                            onClick = { editingState.value = !editingState.value; menuState.value = false },
                        )
                        // For an empty note the menu holds only the Edit toggle.
                        if (!isEmpty) {
                            // Flips pinnedState directly with no dialog. menuState is left
                            // untouched, so the menu stays open after this item is tapped.
                            DropdownMenuItem(text = { Text(if (pinnedState.value) "Unpin from top" else "Pin to top") }, onClick = {
                                pinnedState.value = !pinnedState.value
                            })
                            DropdownMenuItem(text = { Text("Add tags\u2026") }, onClick = {
                                tagDialogState.value = true; menuState.value = false
                            })
                            DropdownMenuItem(text = { Text("Set reminder\u2026") }, onClick = {
                                noteReminderState.value = true; menuState.value = false
                            })
                            DropdownMenuItem(
                                text = { Text("Draft meeting minutes\u2026") },
                                onClick = { minutesState.value = true; menuState.value = false },
                            )
                            // This item opens the consent dialog, not the summary itself. Only
                            // agreeing there starts the request.
                            DropdownMenuItem(
                                text = { Text("Summarize\u2026") },
                                onClick = { consentState.value = true; menuState.value = false },
                            )
                            // As in the top bar's menu: only a recording note with its audio can be labelled.
                            if (kind == "recording" && filesState.value.any { it.mime.startsWith("audio/") } && SpeakerFlow.available()) {
                                DropdownMenuItem(
                                    text = { Text("Label speakers\u2026") },
                                    onClick = { askSpeakersState.value = true; menuState.value = false },
                                )
                            }
                            HorizontalDivider()
                            DropdownMenuItem(
                                text = { Text("Share\u2026") },
                                onClick = { sharingState.value = true; menuState.value = false },
                            )
                            HorizontalDivider()
                            // This item only raises the confirmation flag; the note is removed
                            // from the confirm button of the dialog further down.
                            DropdownMenuItem(
                                text = { Text("Delete\u2026") },
                                onClick = { confirmDeleteState.value = true; menuState.value = false },
                            )
                        }
                    }
                }
            },
        )

        // ── content body ─────────────────────────────────────────────────────
        if (editingState.value) {
            // Edit mode = title and body fields; the formatting toolbar sits below.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)
            ) {
                // The hint Text and the field share a Box, so the field draws over the hint, and
                // the hint is composed only while the title is empty.
                Box {
                    if (titleState.value.isEmpty()) {
                        Text("Title", color = c.ink3, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                    }
                    // Newlines become spaces and the input is cut to 200 characters, which keeps
                    // the title to one line. Pasting "a\nb" stores "a b".
                    BasicTextField(
                        value = titleState.value,
                        onValueChange = { v: String -> titleState.value = v.replace('\n', ' ').take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            color = c.ink, fontSize = 24.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                        ),
                        cursorBrush = SolidColor(c.green),
                    )
                }
                // Uses the existing note, or for a new note the one produced by the first save.
                // Before that save the value is null.
                MetaLine(c, existing ?: savedState.value, source, tagsState.value)
                Spacer(Modifier.height(10.dp))
                Box {
                    if (bodyState.value.text.isEmpty()) {
                        Text("Start writing\u2026", color = c.ink3, fontSize = 16.sp)
                    }
                    // The styler is remembered per palette, so it is rebuilt only when c changes.
                    // As a visualTransformation it changes how the body is drawn but not the
                    // stored text.
                    val styler = remember(c) { MarkdownStyler(c) }
                    // continueList compares the old text with the new text at the cursor. When it
                    // returns a (text, cursor) pair, that pair replaces v and the selection
                    // collapses to that cursor. When it returns null, v is kept as typed.
                    BasicTextField(
                        value = bodyState.value,
                        onValueChange = { v: TextFieldValue ->
                            // Let Markdown continue list markup on the new value.
                            val cont = Markdown.continueList(bodyState.value.text, v.text, v.selection.start)
                            bodyState.value = if (cont != null) TextFieldValue(cont.first, TextRange(cont.second)) else v
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
                        textStyle = TextStyle(color = c.ink, fontSize = 16.sp, lineHeight = 24.sp),
                        visualTransformation = styler,
                        cursorBrush = SolidColor(c.green),
                    )
                }
                // Extra space at the end of the scroll so the last body lines can scroll clear of
                // the bottom edge.
                Spacer(Modifier.height(80.dp))
            }
            // The six callbacks are passed by position, in this order: line prefix, wrap in a
            // mark, open the link dialog, pick an image, dictate, and act on the current line.
            // Their order must match EditorToolbar's parameters.
            EditorToolbar(
                c,
                { prefix: String ->
                    val (text, cursor) = Markdown.setLinePrefix(
                        bodyState.value.text, bodyState.value.selection.start, prefix,
                    )
                    // setLinePrefix is given only selection.start. Any selected range collapses to
                    // the cursor offset it returns.
                    bodyState.value = TextFieldValue(text, TextRange(cursor))
                },
                { mark: String ->
                    val (text, range) = Markdown.wrap(
                        bodyState.value.text, bodyState.value.selection.start,
                        bodyState.value.selection.end, mark,
                    )
                    // wrap returns an inclusive IntRange, while TextRange's end is exclusive,
                    // hence last + 1. The range 3..7 becomes TextRange(3, 8), which keeps the five
                    // wrapped characters selected.
                    bodyState.value = TextFieldValue(text, TextRange(range.first, range.last + 1))
                },
                { linkDialogState.value = true },
                { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                {
                    // If the microphone permission is already held, the dictation sheet opens at
                    // once. Otherwise only the permission request is launched, and dictatingState
                    // is not set here.
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        dictatingState.value = true
                    } else {
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                {
                    // The cursor offset is mapped to a line index, which is then used as a
                    // position in parse()'s list. getOrNull yields null for an index past the end,
                    // and then no action sheet opens.
                    val index = Markdown.lineAt(bodyState.value.text, bodyState.value.selection.start)
                    actionLineState.value = Markdown.parse(bodyState.value.text).getOrNull(index)
                },
            )
        } else {
            // Read mode: header, one row per parsed Markdown line, then the note's reminders.
            val lines = remember(bodyState.value.text) { Markdown.parse(bodyState.value.text) }
            // In read mode the parse is remembered against the body text, so it reruns only when
            // the text changes, for example after a checkbox is toggled.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp)) {
                item {
                    // Tapping the title and meta header switches to edit mode.
                    Column(Modifier.fillMaxWidth().clickable { editingState.value = true }) {
                        Text(titleState.value, color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                        MetaLine(c, existing ?: savedState.value, source, tagsState.value)
                        Spacer(Modifier.height(10.dp))
                    }
                }
                // Rows are keyed by their position, so a row's identity follows line order rather
                // than its content.
                itemsIndexed(lines, key = { i, _ -> i }) { _, ln ->
                    Text(
                        ln.text,
                        color = c.ink,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {
                                    if (ln.type == Markdown.Type.Check) {
                                        // A tap on a checkbox line rewrites the body through
                                        // toggleCheck at that line's index and keeps the current
                                        // selection. Any other line switches to edit mode. A long
                                        // press on any line opens the action sheet for it.
                                        bodyState.value = TextFieldValue(
                                            Markdown.toggleCheck(bodyState.value.text, ln.index), bodyState.value.selection)
                                    } else {
                                        editingState.value = true
                                    }
                                },
                                onLongClick = { actionLineState.value = ln },
                            ),
                    )
                }
                // The reminders row is added only when this note has reminders.
                if (mine.isNotEmpty()) {
                    item { ReminderListItem(c, mine, scope) }
                }
                item {
                    // Trailing space so the last row can scroll up from the bottom edge.
                    Spacer(Modifier.height(80.dp).background(c.bg))
                }
            }
        }
    }

    // Composed outside the Column and regardless of any flag, so it is present whether the editor
    // is in edit or read mode.
    SpeakerFlowHost(c)

    // ── dialogs and sheets ───────────────────────────────────────────────────

    if (askSpeakersState.value) {
        // The note is saved first, then its recording goes to speaker recognition.
        AlertDialog(
            onDismissRequest = { askSpeakersState.value = false },
            confirmButton = {
                SpeakButton(scope, askSpeakersState, noteId, ctx, isEmpty, existing, kind, source, savedState,
                    titleState, bodyState, tagsState, pinnedState, filesState, saveErrState)
            },
            dismissButton = { CancelSpeakersButton(askSpeakersState) },
            title = { Text("Label speakers?") },
            text = { Text("Add speaker labels to this note.") },
            containerColor = c.surface,
        )
    }
    // The minutes date prefers the saved note, then the existing one, and uses createdMs only when
    // it is above 0. An unsaved new note, or a createdMs of 0, gets the current time. On a result
    // the body becomes withMinutes(old body, md), the cursor moves to 0, and the editor switches
    // to read mode.
    if (minutesState.value) {
        MinutesDialog(
            c, titleState.value, bodyState.value.text,
            (savedState.value ?: existing)?.createdMs?.takeIf { it > 0L } ?: System.currentTimeMillis(),
            onDismiss = { minutesState.value = false },
            onMinutes = { md ->
                minutesState.value = false
                bodyState.value = TextFieldValue(
                    withMinutes(bodyState.value.text, md), TextRange(0),
                )
                editingState.value = false
            },
        )
    }
    // The sheet gets the live title and body text, so unsaved edits are shared as they stand.
    if (sharingState.value) {
        NoteShareSheet(
            c, titleState.value, bodyState.value.text,
            onDismiss = { sharingState.value = false },
        )
    }
    // Each onText inserts at the current cursor. The flag is not cleared there, so the sheet stays
    // open for further dictation until it is dismissed.
    if (dictatingState.value) {
        DictationSheet(
            c,
            onDismiss = { dictatingState.value = false },
            onText = { text ->
                bodyState.value = insertAtCursor(bodyState.value, text)
            },
        )
    }

    // The sheet is shown while a line is held in actionLineState. Its project id is noteId and its
    // assignee is router.userId. onToggleCheck uses the index captured when the sheet opened, and
    // clearing actionLineState closes the sheet.
    actionLineState.value?.let { ln ->
        ActionItemSheet(
            c = c,
            line = ln.text,
            projectId = noteId,
            assignedTo = router.userId,
            isChecked = ln.type == Markdown.Type.Check,
            onToggleCheck = {
                bodyState.value = TextFieldValue(
                    Markdown.toggleCheck(bodyState.value.text, ln.index),
                    bodyState.value.selection,
                )
            },
            onDismiss = { actionLineState.value = null },
            onCreated = { msg ->
                actionLineState.value = null
                scope.launch {
                    // The save runs in a new coroutine that is not awaited, so the toast can
                    // appear before persistNote has finished.
                    persistNote(
                        isEmpty, existing, noteId, kind, source, savedState,
                        titleState, bodyState, tagsState, pinnedState, filesState,
                        saveErrState,
                    )
                }
                // On the main thread, wherever the sheet's coroutine resumed.
                ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
            },
            saveNote = {
                persistNote(isEmpty, existing, noteId, kind, source, savedState, titleState, bodyState,
                    tagsState, pinnedState, filesState, saveErrState)
            },
        )
    }
    if (noteReminderState.value) {
        // No initial time is given, so the picker starts at its default slot.
        DateTimePickerDialog(
            c = c,
            title = "Remind me at",
            showRepeat = true,
            onDismiss = { noteReminderState.value = false },
            onPicked = { atMs: Long, repeat: String ->
                noteReminderState.value = false
                // On the main thread: the outcome is told in a toast once the reminder is stored.
                scope.launch(Dispatchers.Main) {
                    // The picker is closed before this launch, so it does not stay open while the
                    // reminder is handled. The action receives the chosen time, the repeat value,
                    // ctx and the same note state that persistNote takes.
                    noteEditorReminderAction(
                        atMs, repeat, noteId, ctx, isEmpty, existing, kind, source, savedState,
                        titleState, bodyState, tagsState, pinnedState, filesState, saveErrState,
                    )
                }
            },
        )
    }

    // A blank label falls back to the address. A blank label with address h inserts "[h](h)" at
    // the cursor.
    if (linkDialogState.value) {
        LinkDialog(
            c,
            onDismiss = { linkDialogState.value = false },
            onInsert = { label, href ->
                linkDialogState.value = false
                bodyState.value = insertAtCursor(bodyState.value,
                    "[${label.ifBlank { href }}]($href)")
            },
        )
    }

    // Confirming replaces the whole tag list with next. Dismissing leaves tags as they were.
    if (tagDialogState.value) {
        TagDialog(
            c,
            current = tagsState.value,
            onDismiss = { tagDialogState.value = false },
            onConfirm = { next ->
                tagsState.value = next
                tagDialogState.value = false
            },
        )
    }

    // The progress flag is raised before the coroutine starts, so the wait dialog shows at once.
    // It is cleared once noteEditorSummarizeAction has the answer, and a result then opens the
    // summary dialog.
    if (consentState.value) {
        SummaryConsentDialog(
            c,
            onDismiss = { consentState.value = false },
            onAgree = {
                consentState.value = false
                summarizingState.value = true
                scope.launch {
                    // The request runs in its own coroutine, so the wait dialog below stays on
                    // screen while it is pending.
                    noteEditorSummarizeAction(titleState, bodyState, summarizingState, summaryState, ctx)
                }
            },
        )
    }
    if (summarizingState.value) {
        // The dismiss handler does nothing and there are no buttons, so the wait dialog cannot be
        // closed by the user. It goes away only when summarizingState is cleared.
        AlertDialog(
            onDismissRequest = {},
            containerColor = c.surface,
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        Modifier.width(20.dp).height(20.dp),
                        strokeWidth = 2.dp, color = c.green,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text("Generating summary\u2026", color = c.ink)
                }
            },
            confirmButton = {},
            title = { Text("Please wait") },
        )
    }
    // The dialog is shown while a summary is held. Close, outside dismissal and Insert all set
    // summaryState back to null. Insert is only an edit to the body text and makes no separate
    // save.
    summaryState.value?.let { s ->
        AlertDialog(
            onDismissRequest = { summaryState.value = null },
            containerColor = c.surface,
            title = { Text("AI summary (not saved as transcript)", fontSize = 12.sp, fontFamily = FontFamily.Serif) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (s.source.isNotBlank()) {
                        // A blank source shows no source line at all.
                        Text(
                            "Source: " + when {
                                // The checks run in order and the first substring match wins. Any
                                // other non-blank source is shown as "AI summary".
                                s.source.contains("whisper") -> "on-device (private)"
                                s.source.contains("openai") -> "OpenAI"
                                s.source.contains("anthropic") -> "Anthropic Claude"
                                else -> "AI summary"
                            },
                            color = c.ink3, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // Insert as quote trims trailing whitespace from the body, adds a blank line,
                    // then the block, and puts the cursor at the end. Only the first two lines of
                    // the block carry "> ". The body "Notes\n\n" becomes "Notes\n\n> AI summary
                    // (draft)\n> headline\n\nsummary\n".
                    Text(s.headline, color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, fontFamily = FontFamily.Serif)
                    Spacer(Modifier.height(8.dp))
                    Text(s.summary, color = c.ink2, fontSize = 12.sp, lineHeight = 16.sp)
                    // Bullets appear here with a bullet sign, but they are inserted into the body
                    // as "- " items.
                    if (s.bullets.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        s.bullets.forEach { b ->
                            Text("\u2022 ${b}", color = c.ink2, fontSize = 12.sp)
                        }
                    }
                    // Action items appear and are inserted as "[ ] " lines under an "Action items"
                    // heading.
                    if (s.actionItems.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text("Action items", color = c.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        s.actionItems.forEach { a ->
                            Text("[ ] $a", color = c.ink2, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val sb = StringBuilder()
                    sb.append("> AI summary (draft)\n")
                    sb.append("> ${s.headline}\n\n")
                    sb.append(s.summary)
                    if (s.bullets.isNotEmpty()) sb.append("\n\n").append(s.bullets.joinToString("\n") { "- $it" })
                    if (s.actionItems.isNotEmpty()) sb.append("\n\nAction items\n").append(s.actionItems.joinToString("\n") { "[ ] $it" })
                    val appended = bodyState.value.text.trimEnd() + "\n\n" + sb + "\n"
                    bodyState.value = TextFieldValue(appended, TextRange(appended.length))
                    summaryState.value = null
                }) { Text("Insert as quote") }
            },
            dismissButton = { TextButton(onClick = { summaryState.value = null }) { Text("Close") } },
        )
    }

    // The confirm button closes the dialog first, then deletes and navigates back inside one
    // coroutine.
    if (confirmDeleteState.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteState.value = false },
            containerColor = c.surface,
            title = { Text("Delete this note?") },
            text = {
                Text("This note will be removed from this phone.", fontSize = 12.sp)
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteState.value = false
                    scope.launch {
                        // The id prefers the saved note, then the existing one, then noteId, so a
                        // note created in this session is deleted by the id its save returned.
                        NotesRepo.delete((savedState.value ?: existing)?.id ?: noteId)
                        // Navigation runs only after the delete call has returned.
                        router.back()
                    }
                }) { Text("Delete", color = c.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteState.value = false }) { Text("Cancel") } },
        )
    }
}
