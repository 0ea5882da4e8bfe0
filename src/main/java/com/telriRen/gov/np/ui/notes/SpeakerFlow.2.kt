/*
 * Shows the speaker-labelling flow as a full-screen dialog whenever SpeakerFlow reports it
 * visible, and lets the user name speakers or single lines, play a line from the recorded audio,
 * and save the labelled transcript into a note. Labeller keeps its naming state in remembered
 * maps: one keyed by segment index for per-line names and one keyed by raw speaker label.
 * whoSpeaks resolves a line's name from those maps, per-line name first. NamePicker dialogs write
 * into those maps, and labellerPlay swaps a single shared MediaPlayer held in state.
 * saveSpeakerTranscript replaces any earlier transcript section in the note's body with the
 * labelled lines.
 */
package com.telriRen.gov.np.ui.notes

import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.notes.record.RecordingsApi
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "Speakers" flow ([SpeakerFlow]): the labeller screen maps speakers to
 * names, names individual lines, plays a line aloud by timestamp, and on
 * Save writes the labelled transcript into the note.
 */
@Composable
fun SpeakerFlowHost(c: PaperColors) {
    // Returning early composes nothing, so the dialog and everything remembered inside it leave
    // composition whenever the flow is hidden.
    val visible by SpeakerFlow.visible.collectAsState()
    if (!visible) return
    // The State object itself is handed on rather than its value, so SpeakerFlowHostContent reads
    // the phase where it needs it.
    val phase = SpeakerFlow.phase.collectAsState()
    // Not dismissed by a tap outside or Back; it closes only via its own
    // controls.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = c.bg) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SpeakerFlowHostContent(c, phase)
        }
        }
    }
}

/**
 * Progress screen for a running job: a null fraction shows an indeterminate bar, and a non-null
 * one shows a determinate bar. The button below hands cancellation to SpeakerFlow.cancel.
 */
@Composable
internal fun Working(c: PaperColors, title: String, fraction: Float?, sub: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = c.ink)
        // The determinate indicator treats the value as a fraction of 0 to 1, so 0.4 fills 40% of
        // the track.
        if (fraction != null) {
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth(),
                color = c.green,
                trackColor = c.surface2,
            )
        } else {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = c.green,
                trackColor = c.surface2,
            )
        }
        Text(sub, fontSize = 13.sp, color = c.ink3)
        GhostButton(c, "Cancel and delete from server") { SpeakerFlow.cancel() }
    }
}

// Speaker palette for the labeller.
internal val SPEAKER_COLORS = listOf(
    Color(0xFF0E5F3D), Color(0xFF8A5A08), Color(0xFF1E5AA8),
    Color(0xFF9C2F5A), Color(0xFF5B4BA6), Color(0xFF2F7F86),
    Color(0xFF7A6A2E), Color(0xFF4A4A4A), Color(0xFFB0102F), Color(0xFF3F7A2B),
)

/**
 * Labelling screen over one recognition result: the attendee list, per-speaker naming, transcript
 * options and one row per segment scroll above a pinned save button; two NamePicker dialogs open
 * on top when a speaker or a line is chosen.
 */
@Composable
internal fun Labeller(c: PaperColors, result: RecordingsApi.Result) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Names offered as chips in both pickers; new names are appended once and never duplicated.
    val attendees = remember { mutableStateListOf<String>() }
    // Per-line names keyed by segment index; these win over speaker names in whoSpeaks.
    val cluster = remember { mutableStateMapOf<Int, String>() }
    // Names keyed by the raw speaker label from the result, so one entry names every line of that
    // label.
    val speakerName = remember { mutableStateMapOf<String, String>() }
    val newName = remember { mutableStateOf("") }
    // Index of the segment whose "Who said this?" picker is open; null means closed.
    var pickFor by remember { mutableStateOf<Int?>(null) }
    // Kept as a State object so SpeakerVoiceItem can open the speaker picker by setting it.
    val pickSpeakerState = remember { mutableStateOf<String?>(null) }
    var pickSpeaker by pickSpeakerState
    // Starts true, so naming a line spreads to matching lines unless the user unticks the box.
    var similar by remember { mutableStateOf(true) }
    // Whether the live transcript is saved instead of the recognised segments.
    val useLiveState = remember { mutableStateOf(false) }
    var useLive by useLiveState
    // Re-transcribe options: languages, primary language, runs left and the
    // last error.
    val reLangs = remember { mutableStateOf(RecorderState.expect + RecorderState.primary) }
    val rePrimary = remember { mutableStateOf(RecorderState.primary) }
    val reLeft = SpeakerFlow.retranscribesLeft.collectAsState()
    val reErr = SpeakerFlow.retranscribeError.collectAsState()
    // Read once on first composition; later changes to RecorderState.lines are not picked up while
    // the labeller stays open.
    val liveLines = remember { RecorderState.lines.value }
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    // The current player and the playing row are shared with labellerPlay through these states so
    // each new clip can replace the last.
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val player by playerState
    val playingIdxState = remember { mutableStateOf<Int?>(null) }
    val playingIdx by playingIdxState
    // Leaving the labeller must stop the audio.
    DisposableEffect(Unit) {
        // Reads the player at dispose time, so whichever clip is current gets released; a failing
        // release is swallowed.
        onDispose { player?.runCatching { release() } }
    }

    // Maps each speaker label to its position in result.speakers for colouring, so ["A", "B"]
    // gives A→0 and B→1.
    val speakers = result.speakers.withIndex().associate { it.value to it.index }

    // For example, a line named "X" shows "X" even if its speaker label has been named "Y".
    fun who(i: Int): String = whoSpeaks(cluster, speakerName, result, i)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight 1 gives the list all remaining height, keeping the save button pinned below it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                LabellerItemContent(c, attendees, newName)
            }
            item {
                SpeakerVoiceItem(c, result, pickSpeakerState, speakers, speakerName)
            }
            labellerTranscriptSection(c, liveLines, useLiveState, reLeft, rePrimary, reLangs, reErr)
            // A segment whose speaker label is missing from result.speakers falls back to colour
            // index 0.
            items(result.segments.indices.toList()) { i ->
                LabellerSegment(c, result.segments[i], who(i), speakers[result.segments[i].speaker] ?: 0,
                    playingIdx == i, LabellerPlayAction(i, result, scope, playerState, playingIdxState), { pickFor = i })
            }
        }

        HorizontalDivider(color = c.border)
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GreenButton(
                c,
                if (saving) "Saving…" else "Save into note",
                Icons.Outlined.Lock,
                enabled = !saving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Set before the launch so the disabled button blocks a second save.
                savingState.value = true
                // The coroutine runs in the composition's scope, so it is cancelled if the
                // labeller leaves composition mid-save.
                scope.launch {
                    saveLabelledTranscript(liveLines, result, attendees, context, useLiveState,
                        cluster, speakerName, savingState)
                }
            }
        }
    }

    // Name-a-speaker / name-a-line picker.
    pickSpeaker?.let { spk ->
        NamePicker(
            c = c,
            title = "Who is ${speakerName[spk] ?: spk}?",
            attendees = attendees,
            showSimilar = false,
            similar = false,
            onSimilar = {},
            onDismiss = { pickSpeaker = null },
            onPick = { name ->
                if (name.isNotBlank()) {
                    // Naming a speaker relabels all its lines at once, except lines that already
                    // carry a per-line name.
                    speakerName[spk] = name
                    // New names become chips for later picks; a name already listed is not added
                    // again.
                    if (name !in attendees) attendees.add(name)
                }
                pickSpeaker = null
            },
        )
    }
    // Per-line picker: with "similar" on, the name goes to every matching segment; with it off,
    // only to this one.
    pickFor?.let { idx ->
        NamePicker(
            c = c,
            title = "Who said this?",
            attendees = attendees,
            showSimilar = true,
            similar = similar,
            onSimilar = { similar = it },
            onDismiss = { pickFor = null },
            onPick = { name ->
                if (name.isNotBlank()) {
                    if (name !in attendees) attendees.add(name)
                    val seg = result.segments[idx]
                    // Matching uses the picked segment's voiceCluster when it has one, else its
                    // speaker label. Example: picking a line with voiceCluster 2 names every line
                    // with voiceCluster 2, even under other speaker labels.
                    if (similar) {
                        result.segments.forEachIndexed { j, s ->
                            val same = if (seg.voiceCluster != null) {
                                // When the picked line has a cluster, lines whose cluster is null
                                // never match.
                                s.voiceCluster == seg.voiceCluster
                            } else {
                                s.speaker == seg.speaker
                            }
                            // Overwrites any per-line names the matching segments already had.
                            if (same) cluster[j] = name
                        }
                    } else {
                        cluster[idx] = name
                    }
                }
                pickFor = null
            },
        )
    }
}

/**
 * Picker dialog: tapping a chip picks that attendee at once, while Save sends the trimmed typed
 * text and is disabled while the field is blank.
 */
@Composable
internal fun NamePicker(
    c: PaperColors,
    title: String,
    attendees: List<String>,
    showSimilar: Boolean,
    similar: Boolean,
    onSimilar: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Local to the dialog, so the field starts empty each time the caller reopens it after closing
    // it.
    var typed by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(typed.trim()) }, enabled = typed.isNotBlank()) {
                Text("Save", color = c.green)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = c.ink3) }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (attendees.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Chips pass the stored name unchanged, skipping the trim applied to typed
                        // text.
                        attendees.forEach { a -> PaperChip(c, a, onClick = { onPick(a) }) }
                    }
                }
                // Input is cut to 60 characters, so a longer paste keeps only its first 60.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it.take(60) },
                    label = { Text("Name") },
                    singleLine = true,
                )
                if (showSimilar) {
                    // The whole row toggles the flag, not just the checkbox.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { onSimilar(!similar) },
                    ) {
                        Checkbox(
                            checked = similar,
                            onCheckedChange = onSimilar,
                            colors = CheckboxDefaults.colors(checkedColor = c.green),
                        )
                        Text("Apply to similar turns", fontSize = 14.sp, color = c.ink)
                    }
                }
            }
        },
        containerColor = c.surface,
    )
}

/**
 * Append the labelled transcript to the usual `## Transcript` section, after
 * the (transcript-stripped) body, and record the optional attendee list.
 */
internal suspend fun saveSpeakerTranscript(
    noteId: String?,
    lines: List<Triple<Long, String, String>>,
    attendees: List<String>,
): Boolean {
    // Without an id or a stored note nothing is written and false is returned.
    noteId ?: return false
    val note = NotesRepo.get(noteId) ?: return false
    // Each line becomes "**who** clock  text", with newlines in the text replaced by spaces so
    // every entry stays one line.
    val block = buildString {
        append("## Transcript\n")
        append("*Speakers identified by voice; check names before sharing.*\n")
        lines.forEach { (t, who, text) ->
            append("**$who** ").append(NotesFormat.clock(t)).append("  ")
                .append(text.replace('\n', ' ')).append('\n')
        }
    }
    // Rewrite the note's body: drop any previous transcript section, append
    // the labelled one.
    val cut = note.body.indexOf("## Transcript")
    // Everything from the first "## Transcript" onward is dropped, including any sections after
    // it. Example: "Notes\n\n## Transcript\nold" keeps "Notes\n\n". Without a heading, trailing
    // whitespace is trimmed and a blank line is added.
    var body = if (cut >= 0) note.body.substring(0, cut) else note.body.trimEnd() + "\n\n"
    // An attendee section is added only when the kept body has none; names X and Y give "\n\n##
    // Attendees\n- X\n- Y\n\n".
    if (attendees.isNotEmpty() && !body.contains("## Attendees")) {
        body = body.trimEnd() + "\n\n## Attendees\n" +
            attendees.joinToString("") { "- $it\n" } + "\n"
    }
    // Only the body changes; the note's other fields are carried over by copy.
    val saved = note.copy(body = body + block)
    // Any failure from NotesRepo.save comes back as false instead of being thrown.
    return try {
        NotesRepo.save(saved)
        true
    } catch (_: Throwable) {
        false
    }
}

/** One recognised line in the labeller: its speaker's colour and name, the time and text; tap to name it, play to hear it. */
@Composable
internal fun LabellerSegment(
    c: PaperColors,
    seg: RecordingsApi.Segment,
    who: String,
    speakerIdx: Int,
    playing: Boolean,
    onPlay: () -> Unit,
    onPick: () -> Unit,
) {
    // Tapping anywhere on the row opens the line picker; the play button is a separate target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.padding(top = 6.dp).size(10.dp).clip(CircleShape)
                .background(SPEAKER_COLORS[speakerIdx % SPEAKER_COLORS.size])
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("$who \u00b7 ${NotesFormat.clock(seg.startMs)}", color = c.ink2, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
            Text(seg.text, color = c.ink, fontSize = 14.sp)
        }
        IconButton(onClick = onPlay) {
            // The icon switches to the speaker symbol only on the row whose index is currently
            // playing.
            Icon(if (playing) Icons.Outlined.VolumeUp else Icons.Outlined.PlayArrow, "Play this line", tint = c.green)
        }
    }
}

/** The name shown for the i-th segment: a name picked for this one line, else its speaker's name, else the raw label. */
internal fun whoSpeaks(
    turnName: Map<Int, String>, nameOf: Map<String, String>, r: RecordingsApi.Result, i: Int,
): String = turnName[i] ?: nameOf[r.segments[i].speaker] ?: r.segments[i].speaker

/** Plays the i-th segment of the recording for its length (0.5–60 s); only one clip plays at a time. */
internal fun labellerPlay(
    r: RecordingsApi.Result, scope: CoroutineScope,
    player: MutableState<MediaPlayer?>, playingIdx: MutableState<Int?>, i: Int,
) {
    // Without recorded audio the call does nothing, and any current clip keeps playing.
    val file = SpeakerFlow.audio ?: return
    // The previous clip is released before the new one is prepared.
    runCatching { player.value?.release() }
    val seg = r.segments[i]
    val mp = MediaPlayer()
    runCatching {
        mp.setDataSource(file.path)
        mp.prepare()
        // Segment times are in milliseconds, matching seekTo's unit.
        mp.seekTo(seg.startMs.toInt())
        mp.start()
        player.value = mp
        playingIdx.value = i
        scope.launch {
            // The stop timer uses the segment's length, clamped: a 200 ms line plays 500 ms and a
            // 90 s line stops at 60 s.
            delay((seg.endMs - seg.startMs).coerceIn(500, 60_000))
            // The identity check keeps an older clip's timer from pausing a newer clip; pausing
            // leaves the player in state until the next play or dispose releases it.
            if (player.value === mp) { runCatching { mp.pause() }; playingIdx.value = null }
        }
    }.onFailure {
        // Only the new player is released on failure; player and playingIdx keep whatever values
        // they held before the call.
        mp.release()
    }
}
