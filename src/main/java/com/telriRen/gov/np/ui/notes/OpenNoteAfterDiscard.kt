/*
 * Writes md into an existing note's body, discards the local recording, resets the recorder, then
 * opens that note with Back set to lead to Notes.
 */
package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.record.RecorderState

internal class OpenNoteAfterDiscard(
    private val id: String,
    private val router: Router,
    private val md: String,
) {
    suspend operator fun invoke() {
        // If no note has this id, the save is skipped, but the recording is still discarded and
        // the note is still opened.
        NotesRepo.get(id)?.let { n ->
            NotesRepo.save(n.copy(body = withMinutes(n.body, md)))
        }
        RecorderState.discardLocal()
        RecorderState.reset()
        // Back from the note returns to Notes
        router.notesReturn = Screen.Notes
        router.openNote(id)
    }
}
