/*
 * Builds a title composable that shows the note's displayTitle, cut to two lines with an ellipsis.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.telriRen.gov.np.notes.Note

internal fun NotesList_title_text(n: Note): @Composable (() -> Unit) = {
    Text(n.displayTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
