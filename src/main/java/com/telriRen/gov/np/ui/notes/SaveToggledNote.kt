package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NotesRepo

/** Persist a checkbox toggle on the given line of the note. */
internal suspend fun saveToggledNote(note: Note, toggled: Markdown.Line) {
    // Only body is replaced; copy keeps every other field of the note.
    NotesRepo.save(note.copy(body = Markdown.toggleCheck(note.body, toggled.index)))
}
