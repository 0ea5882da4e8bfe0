package com.telriRen.gov.np.ui.notes

import android.content.Context
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.notes.createReminderBody
import org.json.JSONObject

/**
 * Performs whatever was picked at the chosen time. On success the outcome is
 * passed to onDone; on failure the error message is shown in the sheet.
 *
 * This never sets busy to true; that is left to whoever calls it. On failure onDone is not
 * called, so the sheet stays up with the error.
 */
internal suspend fun sendActionItem(
    clean: String,
    kind: ActionKind,
    at: Long,
    repeat: String,
    noteId: String?,
    ctx: Context,
    myUserId: String,
    onDone: (String) -> Unit,
    onErr: (String?) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
        val title = clean.ifBlank { "Note" }
        val toast =
            try {
                when (kind) {
                    ActionKind.Reminder -> {
                        // The lock-screen title follows the user's visibility setting. As the editor's reminder, it
                        // is listed on its note (counted on the note's card and deleted with it).
                        createReminderBody(title, NotesSettings.titleOnLockScreen(ctx), at, repeat, noteId, false)
                        "Reminder set for ${NotesFormat.dateTime(at)}"
                    }
                    ActionKind.Calendar -> {
                        // The 30 is the length in minutes, matching the "30-minute block" row. The
                        // user is both organiser and sole attendee.
                        Api.scheduleMeeting(
                            Api.CreateMeetingRequest(
                                title.take(120),
                                at,
                                30,
                                myUserId,
                                listOf(myUserId),
                            ),
                        )
                        "Added to your calendar"
                    }
                    ActionKind.Task -> {
                        // The title is cut to 200 characters. The due time is the picked time in
                        // milliseconds.
                        val body =
                            JSONObject()
                                .put("title", title.take(200))
                                .put("description", "From your notes")
                                .put("assignee_id", myUserId)
                                .put("due_at_ms", at)
                        Api.rawJson("POST", "/v1/tasks", body.toString())
                        "Task created"
                    }
                }
            } catch (e: Throwable) {
                // Falls back to a generic message when the exception has none.
                onErr(e.message ?: "That didn't work. Try again.")
                null
            }
        // Cleared on both paths, before onDone runs.
        onBusy(false)
        if (toast != null) onDone(toast)
}
