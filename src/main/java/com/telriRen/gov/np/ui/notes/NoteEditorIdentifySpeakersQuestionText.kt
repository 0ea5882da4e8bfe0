/*
 * Renders the fixed question Identify speakers? as a Text composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoteEditorIdentifySpeakersQuestionText {
    @Composable
    operator fun invoke() {
        Text("Identify speakers?")
    }
}
