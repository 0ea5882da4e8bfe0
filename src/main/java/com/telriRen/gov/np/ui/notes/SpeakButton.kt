/*
 * Shows a button that closes the speaker prompt, saves the note, then starts speaker recognition
 * on its audio. Audio comes from SpeakerFlow's per-note cache when present. Otherwise the first
 * audio attachment is read from NotesRepo, written to a cache file and registered before starting.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.notes.NotesRepo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun SpeakButton(
    scope: CoroutineScope,
    askSpeakers: MutableState<Boolean>,
    noteId: String,
    ctx: Context,
    isEmpty: Boolean,
    existing: Note?,
    kind: String,
    source: String?,
    saved: MutableState<Note?>,
    title: MutableState<String>,
    body: MutableState<TextFieldValue>,
    tags: MutableState<List<String>>,
    pinned: MutableState<Boolean>,
    files: MutableState<List<NoteFile>>,
    saveErr: MutableState<String?>,
) {
    // The prompt is dismissed at once, before the save and audio loading run in the coroutine.
    TextButton(onClick = {
        askSpeakers.value = false
        scope.launch {
            // Saving runs before any audio lookup or playback.
            persistNote(isEmpty, existing, noteId, kind, source, saved, title, body, tags, pinned, files, saveErr)
            // Reuse audio already cached for this note; otherwise load the first audio attachment.
            val cached = SpeakerFlow.audioFor(noteId)
            if (cached != null) {
                SpeakerFlow.start(noteId, cached, 0L)
                return@launch
            }
            // Requires at least one attachment whose MIME type starts with audio/.
            val audio = files.value.first { it.mime.startsWith("audio/") }
            val m4a = NotesRepo.readFile(noteId, audio)
            if (m4a == null) {
                Toast.makeText(ctx, "The recording isn't available offline yet", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The file is named by note id, so later runs for the same note overwrite one file.
            val file = File(ctx.cacheDir, "rec-upload-$noteId.m4a")
            withContext(Dispatchers.IO) { file.writeBytes(m4a) }
            // Registering first lets the next click take the cached branch above, and playback
            // starts at offset 0.
            SpeakerFlow.rememberAudio(noteId, file); SpeakerFlow.start(noteId, file, 0L)
        }
    }) { Text("Get speaker recognition") }
}
