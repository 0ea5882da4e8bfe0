package com.telriRen.gov.np.ui.screens.jhalak

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Stops any in-progress recording when the effect leaves composition. */
internal class CaptureStepStopRecording(private val recording: MutableState<Recording?>) : DisposableEffectResult {
    override fun dispose() {
        // Null means nothing is recording, so there is nothing to stop.
        recording.value?.stop()
    }
}
