/*
 * Shows the outlined summarize icon when the object is called as a composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object NoteEditorSummarizeIcon {
    @Composable
    operator fun invoke() {
        // A null description leaves it with no spoken label.
        Icon(Icons.Outlined.Summarize, null)
    }
}
