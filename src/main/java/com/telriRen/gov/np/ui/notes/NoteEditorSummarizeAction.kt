package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.NotesRepo

/**
 * Body of the Summarize button's onClick: sends the title and plain-text body
 * to the summarizer and stores the result, or shows the error in a toast.
 */
internal suspend fun noteEditorSummarizeAction(
    title: MutableState<String>,
    body: MutableState<TextFieldValue>,
    summarizing: MutableState<Boolean>,
    summary: MutableState<NotesRepo.Summary?>,
    ctx: Context,
) {
    // A blank title is dropped, so the text never starts with an empty paragraph; otherwise title
    // and plain body are separated by one blank line.
    val text = listOf(title.value.takeIf { it.isNotBlank() }, Markdown.plain(body.value.text))
        .filterNotNull().joinToString("\n\n")
    val result = NotesRepo.summarize(text)
    // The flag is cleared before the result is examined, so it resets on both success and failure.
    summarizing.value = false
    result.onSuccess { summary.value = it }
        .onFailure {
            Toast.makeText(
                ctx, it.message ?: "Summary isn't available right now",
                Toast.LENGTH_LONG,
            ).show()
        }
}
