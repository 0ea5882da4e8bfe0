/*
 * Holds one-line read and write helpers over Compose MutableState values, plus the photo-capture
 * step that fills the capture, preview, error and preparing states. acceptCapture sets the
 * preparing flag and clears the error on the caller's thread. It then launches a coroutine that
 * reads the photo on the IO dispatcher, publishes the bytes and decodes a preview on the Default
 * dispatcher. Failures become error text, and a finally block deletes the temporary file through
 * discardFile before clearing the flag.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each read or set helper below just reads or writes one state's value, with no checks or side
 * effects.
 */
private fun readFirstText(state: MutableState<String?>): String? = state.value

private fun readSecondText(state: MutableState<String?>): String? = state.value

private fun readThirdText(state: MutableState<String?>): String? = state.value

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readCaptured(state: MutableState<ByteArray?>): ByteArray? = state.value

internal fun readPreview(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun isPreparing(state: MutableState<Boolean>): Boolean = state.value

private fun setPreparing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun readFourthFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFourthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFifthFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFifthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSixthFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSixthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSeventhFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSeventhFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Deletes the temporary capture file off the main thread; runs even if the caller is cancelled.
internal suspend fun discardFile(file: File?) {
    // A null file means there is nothing to delete, so no context switch happens.
    if (file != null) {
        // NonCancellable lets the delete finish even when called from the finally block of a
        // coroutine that is being cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            // A failed delete is swallowed, so cleanup never throws out of the caller's finally
            // block.
            runCatching { file.delete() }
        }
    }
}

// Reads the captured photo, stores its bytes and a decoded preview, and always cleans up the
// temporary file and the "preparing" flag afterwards.
internal fun acceptCapture(
    scope: CoroutineScope,
    preparingState: MutableState<Boolean>,
    errState: MutableState<String?>,
    capturedState: MutableState<ByteArray?>,
    previewState: MutableState<ImageBitmap?>,
    open: () -> InputStream?,
    temp: File?,
) {
    // Both states change before the launch, so the UI shows the preparing state and drops any
    // stale error at once.
    setPreparing(preparingState, true)
    errState.value = null
    scope.launch {
        try {
            // A null stream is turned into an exception so that it reaches the general catch
            // below, and use closes the stream even if reading fails.
            val bytes = withContext(Dispatchers.IO) { (open() ?: throw java.io.FileNotFoundException("That photo couldn't be opened.")).use { it.readBytes() } }
            // The bytes are stored before decoding, so a decode failure leaves them set while the
            // preview keeps its earlier value.
            capturedState.value = bytes
            previewState.value = (
                                withContext(Dispatchers.Default) {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
                }
            )
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error rather than an Exception, and this catch sits before
            // the Throwable catch so it gets its own message.
            errState.value = "That photo is too large to prepare. Try another one."
        } catch (e: Throwable) {
            // Any other failure is turned into message text by errText.
            errState.value = errText(e)
        } finally {
            // The file is deleted before the flag is cleared, so preparing stays true until
            // cleanup has finished.
            discardFile(temp)
            setPreparing(preparingState, false)
        }
    }
}

// The camera came back without a photo: the file it was given is dropped.
internal suspend fun reportCameraResult(file: File?) = discardFile(file)
