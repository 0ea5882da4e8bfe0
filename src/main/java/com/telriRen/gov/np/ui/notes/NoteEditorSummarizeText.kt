/*
 * Renders the fixed label Summarize as a Text composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoteEditorSummarizeText {
    @Composable
    operator fun invoke() {
        Text("Summarize")
    }
}
