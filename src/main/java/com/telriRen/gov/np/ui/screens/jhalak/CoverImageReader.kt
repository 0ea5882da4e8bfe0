/*
 * Reads a picked image fully into memory and returns its MIME type with the bytes. Unreadable or
 * oversized images throw IllegalArgumentException.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri

internal suspend fun readCoverImageBytes(
    ctx: Context,
    picked: Uri,
): Pair<String, ByteArray> {
    val input = ctx.contentResolver.openInputStream(picked)
        ?: throw IllegalArgumentException("Couldn't read that image.")
    val bytes = input.use { it.readBytes() }
    // 5 MB
    if (bytes.size > 5_242_880) {
        throw IllegalArgumentException("Cover images can be up to 5 MB.")
    }
    // An unknown type falls back to image/jpeg.
    val type = ctx.contentResolver.getType(picked) ?: "image/jpeg"
    return type to bytes
}
