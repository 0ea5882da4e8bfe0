/*
 * Stores a new reminder row with both due times set to dueMs, schedules its alarm when an app
 * context exists, adds its id to the linked note, and inserts it into the in-memory list sorted by
 * effective due time.
 */
package com.telriRen.gov.np.notes

/** Creates a reminder, optionally attached to a note. */
internal suspend fun createReminderBody(
    title: String,
    showTitleOnLockScreen: Boolean,
    dueMs: Long,
    repeat: String?,
    linkedNoteId: String?,
    overrideQuiet: Boolean,
): Reminder {
    val db = NotesRepo.dbOrThrow()
    val syncId = NotesRepo.newId()
    val k = NotesKeys.active()
    // The title is sealed only when a key is active and the title is non-blank; otherwise titleCt,
    // titleNonce and keyId stay null.
    val sealed = if (k != null && title.isNotBlank()) {
        NotesCrypto.sealReminderTitle(k, syncId, title.take(1000))
    } else null
    // Falls back to the fixed text "Reminder" when the user opts out or the title is blank.
    val notify = if (showTitleOnLockScreen && title.isNotBlank()) {
        NotesRepo.sanitizeNotify(title)
    } else "Reminder"
    // Positional: id, dueMs, nextDueMs, repeat, notifyText, titleCt, titleNonce, keyId,
    // linkedNoteId, status, overrideQuiet, sync state
    val row = NotesDb.ReminderRow(
        syncId, dueMs, dueMs, repeat ?: "none",
        notify, sealed?.ciphertext, sealed?.nonce,
        if (sealed != null) k!!.keyId else null,
        linkedNoteId, "pending", overrideQuiet,
        1,
    )
    db.putReminder(row)
    NotesRepo.app?.let { ReminderAlarms.schedule(it, syncId, dueMs, notify, linkedNoteId) }
    // distinct() keeps the id from appearing twice on the note.
    if (linkedNoteId != null) NotesRepo.get(linkedNoteId)?.let { n ->
        NotesRepo.save(n.copy(reminderIds = (n.reminderIds + syncId).distinct()))
    }
    NotesRepo.reminders.value =
        (NotesRepo.reminders.value + NotesRepo.openReminder(row)).sortedBy { it.effectiveDue }
    NotesRepo.requestSync(300L)
    return NotesRepo.openReminder(row)
}
