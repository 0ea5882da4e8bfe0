package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.Composable
import java.io.File

// Content shown by the live selfie camera screen.
internal fun liveSelfieCameraContent(
    stepLabel: String?,
    onClose: () -> Unit,
    onCaptured: (File) -> Unit,
): @Composable () -> Unit = {
    LiveSelfieContent(stepLabel = stepLabel, onClose = onClose, onCaptured = onCaptured)
}
