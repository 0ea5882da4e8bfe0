/*
 * Renders the fixed label Identify speakers, without a question mark, as text.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoteEditorIdentifySpeakersText {
    @Composable
    operator fun invoke() {
        Text("Identify speakers")
    }
}
