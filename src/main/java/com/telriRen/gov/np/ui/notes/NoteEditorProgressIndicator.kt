/*
 * Draws a full-width linear progress bar coloured with the green from the given PaperColors.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telriRen.gov.np.ui.theme.PaperColors

/** Full-width indeterminate progress bar in the theme's green. */
@Composable
private fun NoteEditorProgressIndicator(c: PaperColors) {
    // With no progress value passed, the bar is indeterminate and animates continuously.
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = c.green)
}
