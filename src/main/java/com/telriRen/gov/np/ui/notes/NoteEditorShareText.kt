/*
 * Renders the fixed label Share as a Text composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoteEditorShareText {
    @Composable
    operator fun invoke() {
        Text("Share")
    }
}
