/*
 * Uploads a picked cover image for a sound draft and reports the outcome through the caller's
 * Compose states. The image bytes and MIME type are read on the IO dispatcher, then sent with the
 * draft id. Success stores the returned URL, and any failure stores an error message.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadCover(
    draft: JhalakApi.SoundDraft,
    context: Context,
    picked: Uri,
    coverBusy: MutableState<Boolean>,
    coverUrl: MutableState<String?>,
    status: MutableState<JhalakApi.SoundUploadStatus?>,
    err: MutableState<String?>,
) {
    val result = runCatching {
        // Reads the picked image and its MIME type off the main thread.
        val (mime, bytes) = withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // If no stream opens, requireNotNull throws, and runCatching routes that to the error
            // branch.
            val bytes = requireNotNull(resolver.openInputStream(picked)).use { it.readBytes() }
            (resolver.getType(picked) ?: "image/jpeg") to bytes
        }
        JhalakApi.uploadSoundCover(draft.id, mime, bytes)
    }
    // Cleared before either branch, so the busy flag drops on success and on failure alike.
    coverBusy.value = false
    result.onSuccess { url ->
        coverUrl.value = JhalakApi.abs(url)
    }.onFailure {
        err.value = soundUploadError(it, status.value)
    }
}
