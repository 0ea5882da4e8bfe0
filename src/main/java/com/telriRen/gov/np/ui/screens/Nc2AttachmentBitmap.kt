package com.telriRen.gov.np.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Best-effort bitmap load for attachment preview. Never throws: a corrupt or unsupported file
 * yields `null`.
 */
internal fun loadAttachmentBitmap(f: File): ImageBitmap? {
    return try {
        // Downsample on decode: never load a multi-MB bitmap fully into memory just to show a thumbnail.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight. An unreadable file leaves them negative, so
        // sample stays 1 and the decode below returns null.
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        // Halve until both sides are at most 1600, e.g. 4000x3000 gives sample 4, decoded as
        // 1000x750.
        while ((bounds.outWidth / sample) > 1600 || (bounds.outHeight / sample) > 1600) sample *= 2
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    } catch (e: Throwable) { null }
}
