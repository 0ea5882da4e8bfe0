/*
 * Saves the current recording as a note and shows a long toast if that fails. It then publishes
 * the result through shared Compose states and may hand the new note to SpeakerFlow.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.notes.record.RecorderState

internal class SaveRecordingTask(
    private val ctx: Context,
    private val saving: MutableState<Boolean>,
    private val savedNoteId: MutableState<String?>,
    private val improve: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Any exception gives a null id; the toast shows its message, or "Couldn't save" when
        // there is none.
        val id = runCatching { saveRecordingNote(ctx) }.getOrElse { e ->
            Toast.makeText(ctx, e.message ?: "Couldn't save", Toast.LENGTH_LONG).show()
            null
        }
        // saving is cleared whether the save succeeded or failed.
        saving.value = false
        savedNoteId.value = id
        // SpeakerFlow starts only when an id exists, improve is on, SpeakerFlow is available and
        // the recorder still has a file.
        if (id != null && improve.value && SpeakerFlow.available() && RecorderState.file != null) {
            SpeakerFlow.start(id)
        }
    }
}
