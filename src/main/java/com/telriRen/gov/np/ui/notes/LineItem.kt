/*
 * Renders the Markdown line at one index of a lazy list through RenderedLine. It passes the
 * current attachment list and callbacks built from the note's shared body, editing and action-line
 * state.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.NoteFile
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable internal fun LazyItemScope.LineItem(i: Int, items: List<Any>, colors: PaperColors,
        noteId: String, files: MutableState<List<NoteFile>>, body: MutableState<TextFieldValue>, editing: MutableState<Int?>, actionLine: MutableState<Int?>) {
    // The entry at i must be a Markdown.Line, or the cast fails.
    val ln = items[i] as Markdown.Line
    RenderedLine(colors = colors, noteId = noteId, line = ln, files = files.value,
        onToggle = bodyClick(ln, body), onActionCard = actionClick(ln, actionLine),
        onEdit = editClick(ln, body, editing))
}
