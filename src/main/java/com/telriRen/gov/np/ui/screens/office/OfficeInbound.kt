package com.telriRen.gov.np.ui.screens.office

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.IntentCompat

import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.core.OfficeTarget

/**
 * Builds an [OfficeTarget] for a content URI received through ACTION_VIEW or ACTION_SEND,
 * or returns null when the intent does not carry an inbound Office document. URIs from the
 * app's own FileProvider authority are rejected.
 */
object OfficeInbound {
    fun fromIntent(ctx: Context, intent: Intent?): OfficeTarget? {
        if (intent == null) return null
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // ACTION_SEND may carry the stream only in clip data, so the first clip item is the
            // fallback.
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            else -> null
        } ?: return null
        if (uri.scheme?.lowercase() != "content") return null
        val authority = uri.authority
        if (authority == "${ctx.packageName}.fileprovider") return null // our own FileProvider files
        val mime = intent.type
            ?: runCatching { ctx.contentResolver.getType(uri) }.getOrNull()
        // Parameters are dropped before matching, e.g. "Text/Plain; charset=utf-8" compares as
        // "text/plain".
        val inboundMime = mime?.substringBefore(';')?.trim()?.lowercase() in OfficeFormats.INBOUND_MIMES
        val name = OfficeFormats.inboundName(OfficeShare.displayName(ctx, uri), mime)
            ?: return null
        // Either a known MIME type or a known name is enough.
        if (!(inboundMime || OfficeFormats.isInboundName(name))) return null
        // only a VIEW intent that grants write permission allows writing back
        val writable = intent.action == Intent.ACTION_VIEW && intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0
        return OfficeTarget("inbound", "", name, inboundUri = uri.toString(),
            inboundMime = mime, inboundWritable = writable)
    }
}
