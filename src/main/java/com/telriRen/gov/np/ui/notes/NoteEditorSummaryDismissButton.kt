package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telriRen.gov.np.notes.NotesRepo

/**
 * "Dismiss" button — clears the machine summary without inserting
 * anything into the body.
 */
@Composable
private fun NoteEditorSummaryDismissButton(summary: MutableState<NotesRepo.Summary?>) {
    // remember has no key, so this lambda keeps the state object from the first composition.
    val onDismiss = remember { { summary.value = null } }
    TextButton(onClick = onDismiss) { Text("Dismiss") }
}
