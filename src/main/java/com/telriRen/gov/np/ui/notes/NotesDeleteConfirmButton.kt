/*
 * Renders the confirm action of a delete prompt: a tap deletes the held note through NotesRepo and
 * clears the shared confirmDelete state.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotesDeleteConfirmButton(
    private val scope: CoroutineScope,
    private val note: Note,
    private val confirmDelete: MutableState<Note?>,
    private val colors: PaperColors
) {
    @Composable
    operator fun invoke() {
        // The delete is launched on scope and not awaited, so confirmDelete becomes null at once,
        // before the repo call finishes.
        TextButton(onClick = {
            scope.launch {
                NotesRepo.delete(note.id)
            }
            confirmDelete.value = null
        }) { Text("Delete", color = colors.danger) }
    }
}
