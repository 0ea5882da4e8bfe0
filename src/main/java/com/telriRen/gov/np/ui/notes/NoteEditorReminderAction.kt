package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.notes.createReminderBody

/**
 * Body of the ReminderSheet's onConfirm handler. Saves the note first, then
 * creates the reminder and reports the outcome in a toast.
 */
internal suspend fun noteEditorReminderAction(
    at: Long,
    repeat: String,
    noteId: String?,
    ctx: Context,
    isEmpty: Boolean,
    existing: Note?,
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
    // The note is saved before the reminder is created, so the reminder is only attempted after
    // persistNote returns.
    persistNote(
        isEmpty, existing, noteId, kind, source,
        saved, title, body, tags, pinned, files, saveErr,
    )
    try {
        // A blank editor title falls back to the current note's displayTitle. The reminder is
        // also listed on the note, whose card in the list counts it.
        createReminderBody(
            title.value.ifBlank { currentNote(
                existing, noteId, kind, source, saved, title, body, tags, pinned, files,
            ).displayTitle },
            NotesSettings.titleOnLockScreen(ctx),
            at,
            repeat,
            noteId,
            false,
        )
        // Reached only when createReminderBody returns without throwing.
        Toast.makeText(
            ctx, "Reminder set for ${NotesFormat.dateTime(at)}",
            Toast.LENGTH_SHORT,
        ).show()
    } catch (t: Throwable) {
        // Exceptions without a message get a generic text, so the toast is never empty.
        Toast.makeText(
            ctx, t.message ?: "Couldn't set the reminder",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
