/*
 * Renders the fixed label Create minutes as a Text composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoteEditorCreateMinutesText {
    @Composable
    operator fun invoke() {
        Text("Create minutes")
    }
}
