/*
 * Saves a video's edits by building metadata from the dialog's state holders and sending it with
 * JhalakApi.edit. It then passes the returned video to onSaved, or writes the error message into
 * err.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal class EditDialogSave(
    private val onSaved: (JhalakApi.Video) -> Unit,
    private val video: JhalakApi.Video,
    private val title: MutableState<String>,
    private val desc: MutableState<String>,
    private val tags: MutableState<String>,
    private val visibility: MutableState<String>,
    private val comments: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>,
)  {
    suspend operator fun invoke() {
        // Any exception thrown by the edit call becomes its message in err, and that message may
        // be null.
        runCatching {
            // Title and description are trimmed, while category and language are copied unchanged
            // from the original video.
            JhalakApi.edit(
                video.id,
                JhalakApi.Meta(
                    title.value.trim(),
                    desc.value.trim(),
                    JhalakApi.normalizeTags(tags.value),
                    video.category,
                    video.language,
                    visibility.value,
                    comments.value,
                ),
            )
        }.onSuccess { onSaved(it) }
            .onFailure { err.value = it.message }
        // busy is reset after both success and failure.
        busy.value = false
    }
}
