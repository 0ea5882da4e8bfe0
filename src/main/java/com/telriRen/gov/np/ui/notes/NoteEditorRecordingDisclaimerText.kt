/*
 * Renders a fixed notice about uploading the recording and asks that everyone present agreed.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoteEditorRecordingDisclaimerText {
    @Composable
    operator fun invoke() {
        Text(
            "The recording is uploaded once so the server can separate voices and transcribe it. " +
                "Its copy is deleted when you save the result into this note. Only continue if " +
                "everyone present agreed to this recording.",
        )
    }
}
