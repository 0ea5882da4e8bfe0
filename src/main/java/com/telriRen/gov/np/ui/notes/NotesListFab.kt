/*
 * Shows an "Add note" floating button only while the key status phase is Ready. Tapping it routes
 * to the note screen with an empty id and uses the theme's green colors.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.notes.NotesKeys
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun NotesList_fab(c: PaperColors, keyStatus: State<NotesKeys.Status>, router: Router) {
    // Reading keyStatus.value during composition makes the button appear or disappear whenever the
    // phase changes.
    if (keyStatus.value.phase == NotesKeys.Phase.Ready) {
        // Passing an empty note id is the new-note path.
        ExtendedFloatingActionButton(
            text = { Text("Add note") },
            icon = { Icon(Icons.Filled.Add, contentDescription = null) },
            onClick = { router.openNote("") },
            containerColor = c.green,
            contentColor = c.onGreen,
        )
    }
}
