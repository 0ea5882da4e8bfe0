package com.telriRen.gov.np.notes

import android.content.Context

/** Re-queue the alarm of every pending reminder that is still due. */
internal fun rearmAll1(ctx: Context) {
    val now = System.currentTimeMillis()
    // Only pending reminders due strictly after now are scheduled; past-due ones and rows with
    // dirty 2 get no alarm.
    NotesRepo.dbOrThrow().reminders().forEach { r ->
        if (r.dirty != 2 && r.status == "pending" && r.nextDueMs > now) {
            ReminderAlarms.schedule(ctx, r.id, r.nextDueMs, r.notifyText, r.linkedNoteId)
        }
    }
}
