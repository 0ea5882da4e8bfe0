/*
 * Reads an image Uri as JPEG bytes by delegating to downscaleJpeg.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.net.Uri

internal suspend fun Context.readJpeg(uri: Uri): ByteArray? = downscaleJpeg(uri)
