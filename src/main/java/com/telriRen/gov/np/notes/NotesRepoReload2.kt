/*
 * Rebuilds the note and reminder lists from the database, dropping deleted notes and rows with
 * dirty 2, then marks loading done.
 */
package com.telriRen.gov.np.notes

internal fun reload2() {
    val d = NotesRepo.db ?: return
    NotesRepo.notes.value = d.allNotes().filter { !it.deleted && it.dirty != 2 }.map { NotesRepo.open(it) }
    NotesRepo.reminders.value = d.reminders().filter { it.dirty != 2 }.map { NotesRepo.openReminder(it) }
    NotesRepo.loaded.value = true
}
