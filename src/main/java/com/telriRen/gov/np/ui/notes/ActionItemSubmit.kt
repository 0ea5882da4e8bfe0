package com.telriRen.gov.np.ui.notes

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.notes.NotesRepo
import org.json.JSONObject

/**
 * Performs whatever was picked at the chosen time. On success the outcome is
 * passed to onDone; on failure the error message is shown in the sheet.
 */
private class ActionItemSubmit(
    private val kind: ActionKind,
    private val clean: String,
    private val at: Long,
    private val ctx: Context,
    private val noteId: String,
    private val myUserId: String,
    private val onDone: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val repeat: String,
) {
    /**
     * This never sets busy to true; that is left to whoever calls it. On failure onDone is not
     * called, so the sheet stays up with the error.
     */
    suspend fun run() {
        val title = clean.ifBlank { "Note" }
        val toast =
            try {
                when (kind) {
                    ActionKind.Reminder -> {
                        // The lock-screen title follows the user's visibility setting.
                        NotesRepo.createReminder(
                            title,
                            at,
                            repeat = repeat,
                            noteId = noteId,
                            lockScreenTitle = NotesSettings.titleOnLockScreen(ctx),
                        )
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
                err.value = e.message ?: "That didn't work. Try again."
                null
            }
        // Cleared on both paths, before onDone runs.
        busy.value = false
        if (toast != null) onDone(toast)
    }
}
