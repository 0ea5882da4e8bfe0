/*
 * Receives the result of saving a photo to file f. On success it clears the capturing flag and
 * passes f to onCaptured. On failure it clears the flag, deletes f in the background, and puts a
 * message in err.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LiveSelfieSaveCallback(
    private val onCaptured: (File) -> Unit,
    private val f: File,
    private val capturing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
) : ImageCapture.OnImageSavedCallback{
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // Cleared before onCaptured so the flag is already false while that callback runs.
                capturing.value = false
                onCaptured(f)
    }

    override fun onError(exception: ImageCaptureException) {
                capturing.value = false
                // Deletion runs on Dispatchers.IO, keeping file work off the calling thread, and a
                // failed delete is ignored.
                scope.launch(Dispatchers.IO) { runCatching { f.delete() } }
                err.value = "The photo couldn't be taken. Try again."

    }

}
