package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import java.io.File

/** Normalizes the captured photo; returns null if that fails. */
internal fun normalizePhotoOrNull(context: Context, file: File): Picked? = runCatching { normalizePhoto(context, Uri.fromFile(file)) }.getOrNull()
