package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.telriRen.gov.np.core.jhalak.JhalakApi
import java.io.ByteArrayOutputStream
import java.util.Locale

private const val MB_BYTES = 20L * 1024 * 1024
private const val MIN_DURATION_MS = 3_000L
private const val MAX_DURATION_MS = 10 * 60_000L
private const val DAILY_LIMIT = 10

const val GENERIC_SOUND_ERROR = "Something went wrong. Please try again."
const val SOUND_UPLOADS_UNAVAILABLE = "Sound uploads aren't available yet. Please try again later."

private val AUDIO_TYPES = arrayOf(
    "audio/*", "audio/mpeg", "audio/mp3", "audio/mp4", "audio/x-m4a",
    "audio/m4a", "audio/aac", "audio/aacp", "audio/wav", "audio/x-wav", "audio/wave", "audio/ogg", "audio/opus",
    "application/ogg", "audio/flac", "audio/x-flac", "video/mp4"
)

/**
 * Locale.US keeps the number format independent of the device locale. 20 * 1024 * 1024 bytes gives
 * "20 MB".
 */
private fun mb(bytes: Long): String = "%.0f MB".format(Locale.US, bytes / 1_048_576.0)

fun soundUploadError(e: Throwable, st: JhalakApi.SoundUploadStatus?): String {
    // readAudio reports its failures as IllegalArgumentException with user-facing text, so that
    // message is shown as is.
    if (e is IllegalArgumentException) return e.message ?: GENERIC_SOUND_ERROR
    val err = e as? JhalakApi.JhalakError ?: return "Couldn't reach DigiNepal. Check your connection and try again."
    // Limits from the server status win over local defaults. Integer division truncates: 3_000 ms
    // gives 3 s, 90_000 ms gives 1 min.
    val daily = st?.daily_limit ?: DAILY_LIMIT
    val minS = (st?.min_duration_ms ?: MIN_DURATION_MS) / 1000
    val maxM = (st?.max_duration_ms ?: MAX_DURATION_MS) / 60_000
    return when (err.code) {
        "rights_required" -> "Confirm that you own this sound or have the right to share it."
        "moderation_blocked" -> "This title can't be posted. Please rephrase it."
        "rate_limited" -> "Too many actions. Wait a moment and try again."
        "unsupported_media" -> "Sound processing isn't available right now. Try again later."
        "file_too_large" -> "That file is larger than ${mb(st?.max_bytes ?: MB_BYTES)}."
        "daily_upload_limit" -> "You've reached $daily sound uploads today. Try again tomorrow."
        "sound_blocked" -> "This audio was removed after a copyright report and can't be uploaded again."
        "upload_suspended" ->
            "Sound uploads are paused on your account after copyright reports. You can still use other sounds."
        "duplicate_sound" -> "This sound is already on DigiNepal."
        "invalid_media" -> "This file isn't a usable sound. It must be audio (not silent), between ${minS} s and ${maxM} min."
        else -> when (err.status) {
            // These statuses mean the upload endpoint is not served, not that this request failed.
            404, 405, 501 -> SOUND_UPLOADS_UNAVAILABLE
            401 -> "Your session expired. Sign in again."
            429 -> "Too many actions. Wait a moment and try again."
            413 -> "That file is larger than ${mb(st?.max_bytes ?: MB_BYTES)}."
            in 500..599 -> "The server had a problem. Try again shortly."
            else -> "Something went wrong. Please try again."
        }
    }
}

// ── File reading ──

internal fun readAudio(ctx: Context, uri: Uri, maxBytes: Long): PickedAudio {
    val resolver = ctx.contentResolver
    var name = "sound"
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { c ->
            if (c.moveToFirst()) {
                // Indexes follow the projection order: 0 is DISPLAY_NAME, 1 is SIZE.
                c.getString(0)?.let { name = it }
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
    // Metadata size is only a quick early reject. It stays -1 when the provider reports none, so
    // the check is skipped and the streaming check below is what enforces the limit.
    if (size > maxBytes) throw IllegalArgumentException("That file is larger than ${mb(maxBytes)}.")
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // Checked before writing, so the buffer never holds more than maxBytes even when the
            // reported size was missing or wrong.
            if (total > maxBytes) throw IllegalArgumentException("That file is larger than ${mb(maxBytes)}.")
            out.write(buf, 0, n)
        }
        out.toByteArray()
    } ?: throw IllegalArgumentException("Couldn't read that file.")
    // Any other reported type, or none, is sent as application/octet-stream.
    val mime = resolver.getType(uri)?.takeIf { it.startsWith("audio/") || it == "application/ogg" }
        ?: "application/octet-stream"
    return PickedAudio(name, mime, bytes)
}
