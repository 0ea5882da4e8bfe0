package com.telriRen.gov.np.notes

/**
 * Deletes a note and cascades to its linked reminders. Rows with
 * version 0 are removed locally; others are rewritten with sync
 * state 2 so the change goes out with the next sync.
 */
internal suspend fun deleteNoteBody(id: String) {
    val db = NotesRepo.dbOrThrow()
    // An unknown id does nothing.
    val row = db.note(id) ?: return
    // The note is read before the row changes because its reminderIds drive the cascade.
    val note = NotesRepo.get(id)
    // Other rows keep their content but get a new timestamp and sync state 2.
    if (row.version == 0L) db.deleteNoteRow(id)
    else db.putNote(
        NotesDb.Row(
            row.id, row.version, row.ctVersion, row.syncSeq,
            row.keyId, row.nonce, row.ct, row.deleted, row.createdMs,
            System.currentTimeMillis(), 2,
        )
    )
    note?.reminderIds?.forEach { NotesRepo.deleteReminder(it) }
    NotesRepo.notes.value = NotesRepo.notes.value.filterNot { it.id == id }
    NotesRepo.requestSync()
}
