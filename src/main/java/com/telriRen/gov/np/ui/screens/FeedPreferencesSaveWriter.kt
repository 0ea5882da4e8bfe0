package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.net.Uri

import kotlin.text.Charsets

/**
 * Writes the feed-preferences export [data] as UTF-8 to [uri] and closes the stream.
 * Returns whether the write went through without an exception.
 *
 * The caller chooses the dispatcher.
 */
suspend fun writeFeedPreferences(ctx: Context, uri: Uri, data: String): Boolean =
    runCatching {
        ctx.contentResolver.openOutputStream(uri)?.use {
            // UTF-8 is explicit rather than the platform default; use closes the stream even if
            // write throws.
            it.write(data.toByteArray(Charsets.UTF_8))
        } ?: error("No output stream")
    }.isSuccess
