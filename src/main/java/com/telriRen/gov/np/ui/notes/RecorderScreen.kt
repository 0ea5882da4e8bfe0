/*
 * Drives the meeting recorder screen. Long-lived session data (phase, transcript lines, bookmarks,
 * elapsed time, chosen languages) sits in the shared RecorderState, and capture runs in
 * MeetingRecorderService, which this screen only commands through send actions. The screen keeps
 * its own UI flags in remembered states and passes them to RecorderScreenContent, which picks the
 * step from the phase and those flags. A start goes through startRecording: microphone permission,
 * then the spoken welcome, then ACTION_START. A finished recording is saved by saveRecordingNote,
 * which writes a markdown note, attaches the audio and deletes the recovery journal.
 */
package com.telriRen.gov.np.ui.notes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.NoteAlt
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.record.MeetingRecorderService
import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.notes.record.Welcome
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper

/** The meeting recorder (Screen.Recorder): consent, welcome, recover, ready, live capture and review, over [RecorderScreenContent]. */
@Composable
fun RecorderScreen(router: Router) {
    val c = paper()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val phase = RecorderState.phase.collectAsState()
    // Consent counts as already given when a session is under way or finished. Reopening the
    // screen mid-recording therefore skips the consent step.
    val consented = remember { mutableStateOf(RecorderState.phase.value != RecorderState.Phase.Idle) }
    val welcoming = remember { mutableStateOf(false) }
    // A journal left by an earlier session that never reached review (a crash or a kill).
    val leftover = remember {
        // A leftover journal is looked up only when nothing is in progress. Otherwise this stays
        // null and recovery is not offered.
        mutableStateOf(if (RecorderState.phase.value == RecorderState.Phase.Idle) RecorderState.leftover(ctx) else null)
    }
    // Seeded from RecorderState, so the last chosen main language and expected languages come back
    // on the next visit.
    val primary = remember { mutableStateOf(RecorderState.primary) }
    val expect = remember { mutableStateOf(RecorderState.expect) }
    // Speaker identification after saving starts switched on.
    val improve = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val savedNoteId = remember { mutableStateOf<String?>(null) }
    val minutesFor = remember { mutableStateOf<String?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    // The notification result is ignored. Recording goes ahead whether or not it was granted.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // On a grant, startRecording runs again with no launchers. The microphone check now passes,
    // and the notification request is skipped on this pass.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording(ctx, null, null, welcoming, primary, expect, RecorderState.localeFor(primary.value))
    }
    // Every system back goes through back(), so an unsaved finished recording cannot be left by
    // the back gesture without the discard prompt.
    BackHandler { back(router, phase, savedNoteId, confirmDiscard) }
    PaperTheme(c) {
        RecorderScreenContent(c, phase, consented, welcoming, leftover, primary, expect, improve,
            RecorderState.localeFor(primary.value), saving, savedNoteId, minutesFor, confirmDiscard,
            notifPermission, micPermission, scope, ctx, router)
    }
}

/** Back: a finished, unsaved recording asks first; otherwise leave (a running recording keeps going in its service). */
internal fun back(
    router: Router,
    phase: State<RecorderState.Phase>,
    savedNoteId: MutableState<String?>,
    confirmDiscard: MutableState<Boolean>,
) {
    // A finished recording with no saved note raises the discard prompt and stays on the screen.
    if (phase.value == RecorderState.Phase.Done && savedNoteId.value == null) { confirmDiscard.value = true; return }
    // A finished, saved recording is cleared from RecorderState on the way out. In other phases
    // RecorderState is left as it is.
    if (phase.value == RecorderState.Phase.Done) RecorderState.reset()
    router.back()
}

/** Start: the microphone permission first (the notification one is asked alongside), then the spoken welcome, then the service. */
internal fun startRecording(
    ctx: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>?,
    micPermission: ManagedActivityResultLauncher<String, Boolean>?,
    welcoming: MutableState<Boolean>,
    primary: MutableState<String>,
    expect: MutableState<Set<String>>,
    lang: String,
) {
    // Without the microphone permission, nothing else happens yet. When the launcher is null, as
    // on the re-entry from the grant callback, the call simply returns.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        micPermission?.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // The notification request does not block: setup continues in the same call whatever the
        // answer will be.
        notifPermission?.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The choices are written into the shared state before ACTION_START is sent.
    RecorderState.primary = primary.value
    RecorderState.expect = expect.value
    RecorderState.lang = lang
    // welcoming stays true until the spoken welcome finishes, and the service is started only from
    // its completion callback. The recording therefore begins after the announcement.
    welcoming.value = true
    Welcome.speak(ctx, primary.value) {
        welcoming.value = false
        MeetingRecorderService.send(ctx, MeetingRecorderService.ACTION_START)
    }
}

/** Save the recording as a note (the body is [SaveRecordingTask]). */
internal suspend fun saveMinutes(
    ctx: Context,
    saving: MutableState<Boolean>,
    savedNoteId: MutableState<String?>,
    improve: MutableState<Boolean>,
) = SaveRecordingTask(ctx, saving, savedNoteId, improve)()

/**
 * The note a recording becomes: the suggested action items as a checklist, the transcript as
 * "[m:ss] text" lines and the bookmarks as "- m:ss label", the shapes [transcriptTurns] and the
 * minutes read back. Returns the note's id; its audio stays known to [SpeakerFlow].
 */
internal suspend fun saveRecordingNote(ctx: Context): String {
    // The repository is initialised before any create or addFile call below.
    NotesRepo.init(ctx)
    // A start time of zero or less falls back to now, so the title and header still carry a date.
    val started = RecorderState.startedAtMs.takeIf { it > 0 } ?: System.currentTimeMillis()
    val lines = RecorderState.lines.value
    val marks = RecorderState.bookmarks.value
    val body = buildString {
        // The header line looks like "Recorded Tue 3 Jun, 14:05 · 12:34", using the elapsed
        // recording time.
        append("Recorded ").append(NotesFormat.dateTime(started)).append(" · ")
            .append(NotesFormat.clock(RecorderState.elapsedMs.value)).append('\n')
        // Action items come first, as unchecked "- [ ] " checklist lines, in transcript order.
        val todo = suggestions(lines)
        if (todo.isNotEmpty()) {
            append("\n## Action items\n")
            todo.forEach { append("- [ ] ").append(it.text).append('\n') }
        }
        append("\n## Transcript\n")
        // Each line becomes "[m:ss] text"; a line at 65_000 ms gives "[1:05] text". These are the
        // stamps NotesFormat.parseBracketed reads back.
        lines.forEach { append('[').append(NotesFormat.clock(it.atMs)).append("] ").append(it.text).append('\n') }
        if (marks.isNotEmpty()) {
            append("\n## Bookmarks\n")
            // A blank bookmark label is written as "Bookmark".
            marks.forEach { append("- ").append(NotesFormat.clock(it.atMs)).append(' ').append(it.label.ifBlank { "Bookmark" }).append('\n') }
        }
    }
    // trimEnd plus one newline leaves the body ending in exactly one line break, whatever the last
    // section added.
    val note = NotesRepo.create(title = "Meeting " + NotesFormat.dateTime(started), body = body.trimEnd() + "\n",
        kind = "recording", source = "recorder")
    // The audio goes with the note as its file, which the editor's Label speakers reads.
    RecorderState.file?.takeIf { it.exists() }?.let { NotesRepo.addFile(note.id, it.readBytes(), "audio/mp4", it.name) }
    // Called whether or not the file was attached, with the file reference as RecorderState holds
    // it.
    SpeakerFlow.rememberAudio(note.id, RecorderState.file)
    // Saved: the journal is no longer a leftover to recover.
    runCatching { RecorderState.journal?.delete() }
    // Returns the id of the note that was created.
    return note.id
}

/** Put the minutes into the note and open it (the body is [OpenNoteAfterDiscard]). */
internal suspend fun publishMinutes(noteId: String, router: Router, md: String) = OpenNoteAfterDiscard(noteId, router, md)()

/** Lines the simple rules take as action items ("I will", "please", "गर्नुहोस्"…). */
internal fun suggestions(lines: List<RecorderState.Line>): List<RecorderState.Line> =
    lines.filter { Markdown.looksLikeActionItem(it.text) }

/**
 * Shows the recording disclosures and a single button. Tapping it is the only way past this step,
 * through onAgree.
 */
@Composable
internal fun ConsentStep(c: PaperColors, onAgree: () -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PaperCard(c) {
            Text("Before you record", color = c.ink, fontSize = 18.sp)
            Text("Everyone present must agree to being recorded. The app says so out loud when recording starts.",
                color = c.ink2, fontSize = 14.sp)
            Text("The audio and the live transcript stay on this phone until you save them as a note.",
                color = c.ink2, fontSize = 14.sp)
        }
        GreenButton(c, "Everyone agreed", Icons.Outlined.RecordVoiceOver, onClick = onAgree)
    }
}

/**
 * Shown while the welcome is spoken. The text is Welcome.NE only for the main language "ne"; every
 * other language shows Welcome.EN.
 */
@Composable
internal fun WelcomeStep(c: PaperColors) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        CircularProgressIndicator(color = c.green)
        Text("Telling everyone this meeting is recorded…", color = c.ink, fontSize = 15.sp)
        Text(if (RecorderState.primary == "ne") Welcome.NE else Welcome.EN, color = c.ink3, fontSize = 13.sp)
    }
}

/**
 * Offers the two ways out for a journal left by an earlier session: recover it through onStash, or
 * delete it through onDiscard.
 */
@Composable
internal fun RecoverStep(c: PaperColors, onStash: () -> Unit, onDiscard: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PaperCard(c) {
            Text("An unfinished recording was found", color = c.ink, fontSize = 17.sp)
            Text("The app stopped before it was saved. Recover what was captured, or delete it.", color = c.ink2, fontSize = 14.sp)
        }
        GreenButton(c, "Recover it", Icons.Outlined.NoteAlt, onClick = onStash)
        GhostButton(c, "Delete it", Icons.Outlined.Delete, onClick = onDiscard)
    }
}

/**
 * Language codes paired with their display names. The list order sets the chip order in the ready
 * and live steps.
 */
private val LANGS = listOf("en" to "English", "ne" to "नेपाली", "hi" to "हिन्दी")

/**
 * Holds no state of its own. Every choice is reported through its callback, and the caller stores
 * the result.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReadyStep(
    c: PaperColors,
    primary: String,
    expect: Set<String>,
    improve: Boolean,
    onPrimary: (String) -> Unit,
    onExpect: (Set<String>) -> Unit,
    onImprove: (Boolean) -> Unit,
    onStart: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A recorder error held in RecorderState is shown above the choices, when there is one.
        RecorderState.error.collectAsState().value?.let { Text(it, color = c.danger, fontSize = 14.sp) }
        SectionLabel(c, "Main language")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LANGS.forEach { (code, name) -> PaperChip(c, name, selected = code == primary) { onPrimary(code) } }
        }
        SectionLabel(c, "Also spoken")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LANGS.forEach { (code, name) ->
                PaperChip(c, name, selected = code in expect) { onExpect(if (code in expect) expect - code else expect + code) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Identify speakers after saving", color = c.ink, fontSize = 14.sp)
                Text("Uploads the audio once to separate voices.", color = c.ink3, fontSize = 12.sp)
            }
            Switch(checked = improve, onCheckedChange = onImprove)
        }
        GreenButton(c, "Start recording", Icons.Outlined.FiberManualRecord, onClick = onStart)
    }
}

/**
 * Reads elapsed time, input level, transcript, partial text and bookmarks straight from
 * RecorderState. Every control here only sends an action to the service.
 */
@Composable
internal fun LiveStep(c: PaperColors, phase: RecorderState.Phase, primary: String, onLang: (String) -> Unit) {
    val ctx = LocalContext.current
    val elapsed by RecorderState.elapsedMs.collectAsState()
    val level by RecorderState.level.collectAsState()
    val lines by RecorderState.lines.collectAsState()
    val partial by RecorderState.partial.collectAsState()
    val marks by RecorderState.bookmarks.collectAsState()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(NotesFormat.clock(elapsed), color = c.ink, fontSize = 40.sp, fontFamily = FontFamily.Monospace)
        // The level is clamped to 0..1, so values outside that range show as an empty or a full
        // bar.
        LinearProgressIndicator(progress = { level.coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = c.green)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Language chips stay live while recording, and a tap is reported through onLang.
            LANGS.forEach { (code, name) -> PaperChip(c, name, selected = code == primary) { onLang(code) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Paused shows Resume. Any other phase reaching this step shows Pause.
            if (phase == RecorderState.Phase.Paused) {
                GhostButton(c, "Resume", Icons.Outlined.PlayArrow, Modifier.weight(1f)) {
                    MeetingRecorderService.send(ctx, MeetingRecorderService.ACTION_RESUME)
                }
            } else {
                GhostButton(c, "Pause", Icons.Outlined.Pause, Modifier.weight(1f)) {
                    MeetingRecorderService.send(ctx, MeetingRecorderService.ACTION_PAUSE)
                }
            }
            GhostButton(c, "Bookmark", Icons.Outlined.BookmarkAdd, Modifier.weight(1f)) {
                // The label is numbered from the current count, so with two bookmarks the next one
                // is "Bookmark 3".
                MeetingRecorderService.send(ctx, MeetingRecorderService.ACTION_MARK) { it.putExtra("label", "Bookmark ${marks.size + 1}") }
            }
        }
        GreenButton(c, "Stop", Icons.Outlined.Stop) { MeetingRecorderService.send(ctx, MeetingRecorderService.ACTION_STOP) }
        SectionLabel(c, "Live transcript")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(lines) { l ->
                Row { Text(NotesFormat.clock(l.atMs), color = c.green, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(end = 8.dp)); Text(l.text, color = c.ink, fontSize = 14.sp) }
            }
            // The unfinished partial text follows the finished lines in a lighter color, and only
            // when it is not blank.
            if (partial.isNotBlank()) item { Text(partial, color = c.ink3, fontSize = 14.sp) }
        }
    }
}

/**
 * Before a save it offers Save and Discard; after a save, it offers actions on the saved note's
 * id. The suggestions, the transcript header and the transcript rows come from the item builders
 * called below.
 */
@Composable
internal fun ReviewStep(
    c: PaperColors,
    saving: Boolean,
    savedNoteId: String?,
    onSave: () -> Unit,
    onOpen: (String) -> Unit,
    onSpeakers: (String) -> Unit,
    onMinutes: (String) -> Unit,
    onDiscard: () -> Unit,
) {
    val elapsed = RecorderState.elapsedMs.collectAsState()
    val lines = RecorderState.lines.collectAsState()
    val marks = RecorderState.bookmarks.collectAsState()
    // Computed again on each recomposition from the current lines.
    val todo = suggestions(lines.value)
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { ReviewStepCardItemLambda(c, elapsed, lines, marks)(this) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // savedNoteId decides which buttons show: null means not yet saved. While saving,
                // the save button is disabled and shows "Saving…".
                if (savedNoteId == null) {
                    GreenButton(c, if (saving) "Saving…" else "Save as note", Icons.Outlined.NoteAlt, enabled = !saving, onClick = onSave)
                    GhostButton(c, "Discard", Icons.Outlined.Delete, Modifier.fillMaxWidth(), onClick = onDiscard)
                } else {
                    GreenButton(c, "Open note", Icons.Outlined.NoteAlt) { onOpen(savedNoteId) }
                    GhostButton(c, "Identify speakers", Icons.Outlined.RecordVoiceOver, Modifier.fillMaxWidth()) { onSpeakers(savedNoteId) }
                    GhostButton(c, "Create minutes", Icons.Outlined.Summarize, Modifier.fillMaxWidth()) { onMinutes(savedNoteId) }
                }
            }
        }
        // The suggestions card is left out entirely when no line reads as an action item.
        if (todo.isNotEmpty()) item { ReviewStepSuggestionsLambda(c, todo)(this) }
        item { ReviewStepTranscriptHeaderLambda(c)(this) }
        // An empty transcript shows a placeholder. Otherwise each row builder gets the whole list
        // and its own index.
        if (lines.value.isEmpty()) item { ReviewStepEmptyTranscriptLambda(c)(this) }
        else itemsIndexed(lines.value) { i, _ -> ReviewLineItem(lines.value, c)(this, i) }
    }
}
