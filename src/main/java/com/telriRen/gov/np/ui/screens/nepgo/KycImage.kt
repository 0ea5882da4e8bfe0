package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** A KYC photo problem worth showing the user as is. */
class KycImageError(msg: String) : Exception(msg)

/** KYC photo files: camera temp files, EXIF-free JPEG re-encoding, thumbnails and cleanup. */
object KycImage {
    private const val DIR = "kyc"
    private const val MAX_PX = 2000
    private const val QUALITY = 85

    private fun dir(ctx: Context) = File(ctx.cacheDir, DIR).apply { mkdirs() }

    /** A content URI the camera app can write [file] through (the app's FileProvider). */
    fun uriFor(ctx: Context, file: File): Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)

    /** A fresh, empty capture file in the app's private cache. */
    fun newTempFile(ctx: Context): File = File.createTempFile("cap_", ".jpg", dir(ctx))

    /** Decodes [bytes] scaled down to at most [maxPx] on the long side. */
    fun thumbnail(bytes: ByteArray, maxPx: Int): ImageBitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxPx) }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: throw KycImageError("This photo can't be shown.")
        return bmp.asImageBitmap()
    }

    /** Re-encodes the image from [open] as a fresh JPEG (at most 2000 px), which drops EXIF location and camera data. */
    fun reencode(open: () -> InputStream?): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open() ?: throw KycImageError("Couldn't read that photo. Try again.")).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw KycImageError("That file isn't a photo we can read.")
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, MAX_PX) }
        val decoded = (open() ?: throw KycImageError("Couldn't read that photo. Try again.")).use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw KycImageError("That file isn't a photo we can read.")
        val long = maxOf(decoded.width, decoded.height)
        val scaled = if (long > MAX_PX) {
            val f = MAX_PX.toFloat() / long
            Bitmap.createScaledBitmap(decoded, (decoded.width * f).toInt(), (decoded.height * f).toInt(), true)
        } else decoded
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            out.toByteArray()
        }
    }

    /** Deletes capture files older than [keepAfterMs] (all by default), sparing [keepName]. */
    fun purgeStale(ctx: Context, keepAfterMs: Long = Long.MAX_VALUE, keepName: String? = null) {
        dir(ctx).listFiles()?.forEach { f ->
            if (f.name != keepName && f.lastModified() < keepAfterMs) f.delete()
        }
    }

    private fun sampleFor(w: Int, h: Int, maxPx: Int): Int {
        var s = 1
        while (w / (s * 2) >= maxPx || h / (s * 2) >= maxPx) s *= 2
        return s
    }
}
