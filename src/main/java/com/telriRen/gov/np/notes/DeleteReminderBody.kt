/*
 * Rewrites the reminder row with status "cancelled" and sync state 2, keeping every other field,
 * then cancels its alarm and drops it from the in-memory list.
 */
package com.telriRen.gov.np.notes

/** Cancels a reminder and marks it for sync. */
internal suspend fun deleteReminderBody(id: String) {
    val db = NotesRepo.dbOrThrow()
    // Unknown ids return without any change.
    val row = db.reminder(id) ?: return
    db.putReminder(
        NotesDb.ReminderRow(
            row.id, row.dueMs, row.nextDueMs, row.repeat,
            row.notifyText, row.titleCt, row.titleNonce, row.keyId, row.linkedNoteId,
            "cancelled", row.overrideQuiet, 2,
        )
    )
    NotesRepo.app?.let { ReminderAlarms.cancel(it, id) }
    NotesRepo.reminders.value = NotesRepo.reminders.value.filterNot { it.id == id }
    NotesRepo.requestSync(300L)
}
