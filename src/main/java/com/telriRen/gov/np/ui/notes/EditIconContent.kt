/*
 * Shows an edit icon, or a check mark while editing is on, tinted with ink; it reads the shared
 * editing state but never writes it.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun EditIconContent(
    c: PaperColors,
    editing: MutableState<Boolean>,
) {
    // Reading editing.value here makes this composable recompose whenever the state is toggled
    // elsewhere.
    Icon(
        if (editing.value) Icons.Filled.Check else Icons.Outlined.Edit,
        if (editing.value) "Done editing" else "Edit",
        tint = c.ink,
    )
}
