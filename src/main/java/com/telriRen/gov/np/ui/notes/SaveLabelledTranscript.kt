package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.notes.record.RecordingsApi

/**
 * Write the labelled transcript into the note.
 *
 * On success the speaker flow is finished and, once recording is done,
 * the phone's own recording is discarded.
 */
internal suspend fun saveLabelledTranscript(
    liveLines: List<RecorderState.Line>,
    r: RecordingsApi.Result,
    attendees: SnapshotStateList<String>,
    ctx: Context,
    useLive: MutableState<Boolean>,
    turnName: SnapshotStateMap<Int, String>,
    nameOf: SnapshotStateMap<String, String>,
    saving: MutableState<Boolean>
) {
    // Live caption lines carry no speaker labels, so each gets a generic "Speaker".
    val rows = if (useLive.value) {
        liveLines.map { Triple(it.atMs, "Speaker", it.text) }
    } else {
        // Indexes rather than maps because whoSpeaks needs the segment position to look up its
        // turn name.
        r.segments.indices.map { i ->
            Triple(
                r.segments[i].startMs,
                whoSpeaks(turnName, nameOf, r, i),
                r.segments[i].text
            )
        }
    }

    // Placeholder labels such as "S1" are not real names.
    val names = (attendees + rows.map { it.second })
        .filterNot { it.matches(Regex("^S\\d+$")) }
        .distinct()

    val done = saveSpeakerTranscript(SpeakerFlow.noteId, rows, names)
    // Cleared before branching, so the saving flag resets whether or not the write succeeded.
    saving.value = false

    if (done) {
        SpeakerFlow.finish()
        // While recording is still running, the local recording is kept; it is only discarded once
        // the phase is Done.
        if (RecorderState.phase.value == RecorderState.Phase.Done) {
            RecorderState.discardLocal()
        }
        Toast.makeText(
            ctx, "Saved. The server copy is being deleted.", Toast.LENGTH_LONG
        ).show()
    } else {
        Toast.makeText(ctx, "Couldn't save into the note", Toast.LENGTH_LONG).show()
    }
}
