/*
 * Appends the given summary to the body as a Markdown section, moves the cursor to the end of the
 * text, and clears summary0 so the card goes away.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.telriRen.gov.np.notes.NotesRepo

/**
 * "Insert into note" button — appends the machine summary block to the
 * body, then clears the summary card so it doesn't linger.
 */
@Composable
private fun NoteEditorSummaryInsertButton(
    summary: NotesRepo.Summary,
    body: MutableState<TextFieldValue>,
    summary0: MutableState<NotesRepo.Summary?>,
) {
    TextButton(onClick = {
        val block = buildString {
            // The body is trimmed at its end before this block is added, so these two breaks leave
            // one blank line before the heading: "Hi \n" becomes "Hi\n\n## Machine summary".
            appendLine()
            appendLine()
            appendLine("## Machine summary")
            appendLine(summary.summary.trim())
            // Each action item becomes an unchecked task line.
            summary.actionItems.forEach { appendLine("- [ ] ${it.trim()}") }
        }
        val newText = body.value.text.trimEnd() + block
        body.value = TextFieldValue(newText, selection = TextRange(newText.length))
        summary0.value = null
    }) { Text("Insert into note") }
}
