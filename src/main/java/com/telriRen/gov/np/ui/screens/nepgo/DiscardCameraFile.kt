package com.telriRen.gov.np.ui.screens.nepgo

import java.io.File

// Removes the camera temp file through the panel's discard routine.
internal suspend fun discardCameraFile(file: File?, discard: suspend (File?) -> Unit) = discard(file)
