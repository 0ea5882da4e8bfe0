package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.notes.NotesRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a picked photo as JPEG bytes off the main thread, saves the note,
 * adds the photo to the note's files and drops a `![photo](note-file:<fileId>)`
 * reference into the body. Any failure is shown as a toast.
 */
internal suspend fun pickImage(
    noteId: String,
    context: Context,
    uri: Uri,
    isEmpty: Boolean,
    existing: Note?,
    feature: String,
    entityId: String?,
    saved: MutableState<Note?>,
    title: MutableState<String>,
    body: MutableState<TextFieldValue>,
    tags: MutableState<List<String>>,
    pinned: MutableState<Boolean>,
    files: MutableState<List<NoteFile>>,
    saveError: MutableState<String?>,
) {
    runCatching {
        // A null from jpegBytes returns from pickImage itself, since runCatching is inline, so
        // nothing is saved and no toast is shown.
        val bytes = withContext(Dispatchers.IO) { jpegBytes(context, uri) } ?: return
        persistNote(isEmpty, existing, noteId, feature, entityId, saved, title, body, tags, pinned, files, saveError)
        val file = NotesRepo.addFile(noteId, bytes, "image/jpeg", "photo.jpg")
        // These updates run only after addFile succeeds, so a failure leaves the file list and
        // body unchanged.
        files.value = files.value + file
        body.value = body.value.insertLine("![photo](note-file:${file.fileId})")
    }.onFailure {
        // An exception without a message falls back to a fixed text.
        Toast.makeText(context, it.message ?: "Couldn't add the photo", Toast.LENGTH_SHORT).show()
    }
}
