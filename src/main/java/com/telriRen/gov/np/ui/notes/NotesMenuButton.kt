/*
 * Builds a Cancel text button that clears the menu target by setting menuFor to null.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.notes.Note

internal fun NotesList_menu_button(menuFor: MutableState<Note?>): @Composable (() -> Unit) = {
    TextButton(onClick = { menuFor.value = null }) { Text("Cancel") }
}
