/*
 * Renders a note's menu actions as a column of two buttons: toggle pin and request deletion. Both
 * set menuFor to null to close the menu. Pinning writes straight to NotesRepo in scope. Delete
 * only stores the note in confirmDelete, so a separate confirm step does the removal.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotesMenuItems(
    private val scope: CoroutineScope,
    private val note: Note,
    private val menuFor: MutableState<Note?>,
    private val confirmDelete: MutableState<Note?>,
    private val colors: PaperColors
) {
    @Composable
    operator fun invoke() {
        Column(Modifier) {
            // The new pinned value is the negation of the note captured when this object was
            // built: pinned true sends false. The menu closes without waiting for the launched
            // write.
            TextButton(onClick = {
                scope.launch { NotesRepo.setPinned(note.id, !note.pinned) }
                menuFor.value = null
            }) {
                // The icon shows the action's outcome. A pinned note gets the outlined pin beside
                // "Unpin", and an unpinned note gets the filled pin beside "Pin to top".
                Icon(
                    if (note.pinned) Icons.Outlined.PushPin else Icons.Filled.PushPin,
                    contentDescription = null
                )
                Spacer(Modifier.width(10.dp))
                Text(if (note.pinned) "Unpin" else "Pin to top")
            }
            TextButton(onClick = {
                confirmDelete.value = note
                menuFor.value = null
            }) {
                Icon(Icons.Outlined.Delete, contentDescription = null, tint = colors.danger)
                Spacer(Modifier.width(10.dp))
                Text("Delete", color = colors.danger)
            }
        }
    }
}
