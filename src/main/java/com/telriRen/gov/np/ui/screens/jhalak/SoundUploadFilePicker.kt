/*
 * Loads a picked audio file and uploads it as a new sound draft, posting progress into UI state as
 * it goes. On success it stores the draft, resets the trim window and may fill in a title. Any
 * failure, whether in reading or uploading, becomes an error message instead.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun uploadPickedAudio(
    picked: Uri,
    context: Context,
    scope: CoroutineScope,
    maxBytes: Long,
    maxMs: Long,
    err: MutableState<String?>,
    selectedFileName: MutableState<String>,
    selectedDraft: MutableState<JhalakApi.SoundDraft?>,
    title: MutableState<String>,
    selectedTrimStartMs: MutableLongState,
    selectedTrimEndMs: MutableLongState,
    uploadProgress: MutableState<Float?>,
    uploadStatus: MutableState<JhalakApi.SoundUploadStatus?>,
) {
    // Zero shows progress before reading starts, and the value returns to null once the upload
    // ends either way.
    uploadProgress.value = 0f
    val result = runCatching {
        val audio = loadPickedAudio(context, picked, maxBytes)
        // Set before the upload, so the name stays shown even if the upload then fails.
        selectedFileName.value = audio.name
        // Progress callbacks are posted back to the UI scope.
        JhalakApi.uploadSoundFile(audio.name, audio.mime, audio.bytes) { fraction ->
            scope.launch { updateProgress(fraction, uploadProgress) }
        }
    }
    uploadProgress.value = null
    result.onSuccess { draft ->
        selectedDraft.value = draft
        selectedTrimStartMs.longValue = 0L
        // The end is the draft duration capped at maxMs: 95000 ms with maxMs 60000 gives 60000.
        selectedTrimEndMs.longValue = draft.duration_ms.coerceAtMost(maxMs)
        if (title.value.isBlank()) {
            // A blank title is replaced with one built from the file name, capped at 80
            // characters: my_song.mp3 becomes my song.
            title.value =
                selectedFileName.value.substringBeforeLast('.').replace('_', ' ').trim()
                    .take(80)
        }
    }.onFailure {
        err.value = soundUploadError(it, uploadStatus.value)
    }
}
