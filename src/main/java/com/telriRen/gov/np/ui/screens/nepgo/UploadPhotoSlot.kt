package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Encodes the picked image off the main thread, uploads it, and stores either
// the returned media id or the error text on the slot matching `key`.
suspend fun uploadPhotoSlot(
    ctx: Context,
    uri: Uri,
    photos: MutableState<List<PhotoSlot>>,
    key: String
) {
    // Encoding and upload failures both land in onFailure, so either one marks the slot failed.
    runCatching {
        val base64 = withContext(Dispatchers.IO) { jpegBase64(ctx, uri) }
        NepGoApi.uploadImage(base64).id
    }.onSuccess { id ->
        photos.value = photos.value.map {
            // Maps the current list, so slots changed during the upload are kept. If no key
            // matches, nothing changes.
            if (it.key == key) it.copy(uploadedImageId = id, uploadErr = null) else it
        }
    }.onFailure { err ->
        photos.value = photos.value.map {
            // Clears any earlier id, so a slot never holds both an id and an error.
            if (it.key == key)
                it.copy(
                    uploadedImageId = null,
                    uploadErr = errText(err)
                )
            else it
        }
    }
}
