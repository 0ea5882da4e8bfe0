/*
 * Renders the cancel action of a delete prompt, which only resets the shared confirmDelete state
 * to null and leaves the note untouched.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.Note

class NotesDismissButton(private val confirmDelete: MutableState<Note?>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmDelete.value = null }) { Text("Cancel") }
    }
}
