/*
 * Runs the KYC document capture flow through Compose state holders that the caller owns and passes
 * in. takePhoto checks camera permission and either requests it or calls openCamera. openCamera
 * sends selfies to the in-app live camera and other documents to launchCamera, which creates a
 * cache file and hands its uri to the system camera. upload checks the typed fields,
 * base64-encodes the captured bytes, sends them, then updates the session's thumbnail maps and
 * kycVersion; confirmDeleteDoc does the same bookkeeping after a delete. These functions keep no
 * state of their own and report every failure through error.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.ContextCompat
import com.telriRen.gov.np.core.NepGoApi
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts the system camera for a non-selfie slot, writing into a fresh temp file in the cache
 * directory.
 */
private fun launchCamera(
    scope: CoroutineScope,
    launching: MutableState<Boolean>,
    error: MutableState<String?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    context: Context,
    target: DocTarget,
    pendingPath: MutableState<String?>
) {
    // The launching flag makes repeated taps a no-op while a launch is in progress, so a second
    // temp file is not created and the camera is not started twice.
    if (launching.value) return
    error.value = null
    launching.value = true
    scope.launch {
        try {
            // A null file means no room was left to create the photo file.
            val file = withContext(Dispatchers.IO) {
                try {
                    File.createTempFile("kyc_", ".jpg", context.cacheDir)
                } catch (e: IOException) {
                    null
                }
            }
            if (file == null) {
                error.value = "Your phone is out of space for a new photo."
                return@launch
            }
            // The path is recorded before launch so it is held while the camera app runs, and it
            // is cleared again below if no camera app can take the request.
            pendingPath.value = file.absolutePath
            try {
                cameraLauncher.launch(KycImage.uriFor(context, file))
            } catch (e: ActivityNotFoundException) {
                pendingPath.value = null
                discardFile(file)
                // When cameraOnly is set, the message does not suggest the photo library.
                error.value = (
                    if (target.cameraOnly) "No camera app found on this phone."
                    else "No camera app found. Choose a photo from your library instead."
                )
            }
        } finally {
            // This runs on every exit, including the early return for a null file, so launching is
            // never left stuck at true.
            launching.value = false
        }
    }
}

/**
 * Clears any earlier permission-denied flag and error, then routes by slot type.
 */
internal fun openCamera(
    target: DocTarget,
    permissionDenied: MutableState<Boolean>,
    error: MutableState<String?>,
    liveOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    launching: MutableState<Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    context: Context,
    pendingPath: MutableState<String?>
) {
    permissionDenied.value = false
    error.value = null
    if (target.selfie) {
        // A selfie opens the in-app live camera instead of the system camera app.
        liveOpen.value = true
    } else {
        launchCamera(scope, launching, error, cameraLauncher, context, target, pendingPath)
    }
}

/**
 * When the permission is not yet granted, this call only asks for it and opens no camera itself.
 */
internal fun takePhoto(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    target: DocTarget,
    permissionDenied: MutableState<Boolean>,
    error: MutableState<String?>,
    liveOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    launching: MutableState<Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPath: MutableState<String?>
) {
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        openCamera(target, permissionDenied, error, liveOpen, scope, launching, cameraLauncher, context, pendingPath)
    } else {
        // Not granted yet: ask for camera access.
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Sends the captured scan for this slot, replacing the existing document's cached thumbnail if
 * there is one.
 */
internal fun upload(
    target: DocTarget,
    scope: CoroutineScope,
    captured: MutableState<ByteArray?>,
    number: MutableState<String>,
    error: MutableState<String?>,
    expiry: MutableState<String>,
    uploading: MutableState<Boolean>,
    existing: NepGoApi.KycDoc?,
    session: NepGoSession,
    onUploaded: () -> Unit,
    preview: MutableState<ImageBitmap?>
) {
    // If there are no captured bytes, the function returns without setting an error.
    val bytes = readCaptured(captured) ?: return
    // Validate the fields the slot wants before spending a request.
    if (target.wantsNumber && number.value.trim().length < 4) {
        error.value = "Add the document number exactly as printed."
        return
    }
    if (target.wantsExpiry && expiry.value.isBlank()) {
        error.value = "Add the expiry date shown on the document."
        return
    }
    // uploading is set before the coroutine starts, and both the success and failure paths below
    // reset it.
    uploading.value = true
    error.value = null
    scope.launch {
        try {
            // Encoding off the main thread keeps the UI smooth.
            val base64 = withContext(Dispatchers.Default) { Base64.encodeToString(bytes, Base64.NO_WRAP) }
            // The number is sent trimmed, or as null if it is empty, and a blank expiry is sent as
            // null. A typed number is still sent even when wantsNumber is false.
            val uploaded = NepGoApi.uploadDoc(
                NepGoApi.DocReq(
                    kind = target.kind,
                    vehicleNumber = target.plate,
                    carId = target.carId,
                    documentNumber = number.value.trim().ifEmpty { null },
                    expiryDate = expiry.value.ifBlank { null },
                    photo = base64
                )
            )
            // Drop any thumbnail held for the document this scan replaces.
            val replaced = existing?.id
            if (replaced != null) {
                session.thumbs.remove(replaced)
                session.thumbErr.remove(replaced)
            }
            // Keep the confirmed scan's image locally so its row shows it without a dead fetch.
            readPreview(preview)?.let { session.thumbs[uploaded.id] = it }
            // Close the capture panel only once the server has confirmed the scan.
            captured.value = null
            preview.value = null
            // refreshMe completes before kycVersion is incremented and onUploaded runs.
            session.refreshMe()
            session.kycVersion++
            uploading.value = false
            onUploaded()
        } catch (e: Throwable) {
            error.value = uploadErrText(e)
            uploading.value = false
        }
    }
}

/**
 * Clears the current capture so it can be retaken. For a selfie, the camera is reopened through
 * takePhoto, so the permission is checked again; other slots only clear.
 */
internal fun resetCapture(
    target: DocTarget,
    captured: MutableState<ByteArray?>,
    preview: MutableState<ImageBitmap?>,
    error: MutableState<String?>,
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    permissionDenied: MutableState<Boolean>,
    liveOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    launching: MutableState<Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPath: MutableState<String?>
) {
    captured.value = null
    preview.value = null
    error.value = null
    // A selfie reopens the camera right away.
    if (target.selfie) {
        takePhoto(context, cameraPermission, target, permissionDenied, error, liveOpen, scope, launching, cameraLauncher, pendingPath)
    }
}

/**
 * Hides the confirmation first, then deletes on the server. Local thumbnail entries are removed
 * only after deleteDoc returns; on failure they stay and the error text is shown.
 */
internal fun confirmDeleteDoc(
    scope: CoroutineScope,
    confirmDelete: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
    doc: NepGoApi.KycDoc,
    session: NepGoSession,
    onDeleted: () -> Unit
) {
    confirmDelete.value = false
    deleting.value = true
    error.value = null
    scope.launch {
        try {
            NepGoApi.deleteDoc(doc.id)
            session.thumbs.remove(doc.id)
            session.thumbErr.remove(doc.id)
            session.refreshMe()
            session.kycVersion++
            deleting.value = false
            onDeleted()
        } catch (e: Throwable) {
            error.value = uploadErrText(e)
            deleting.value = false
        }
    }
}
