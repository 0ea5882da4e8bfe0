/*
 * Saves the editor's current state by passing every argument, including the shared state holders,
 * to persistNote unchanged.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteFile

/**
 * Body of the save click handler: persists the current editor state.
 */
private suspend fun noteEditorSaveAction(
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
    // persistNote gets the editor's own MutableState objects, so any write it makes to saved or
    // saveErr reaches the editor directly.
    persistNote(
        isEmpty, existing, noteId, kind, source,
        saved, title, body, tags, pinned, files, saveErr,
    )
}
