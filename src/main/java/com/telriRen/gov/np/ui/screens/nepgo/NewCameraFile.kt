package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import java.io.File

// If the camera temp file can't be created, return null instead of throwing.
internal fun newCameraFile(context: Context): File? =
    try { KycImage.newTempFile(context) } catch (e: Throwable) { null }
