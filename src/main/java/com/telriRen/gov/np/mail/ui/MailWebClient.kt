package com.telriRen.gov.np.mail.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailAttachment
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking

/** Feeds the HTML body its inline images (by content-id) and reports its content height; link taps go to [onLink]. */
internal class MailWebClient : WebViewClient() {
    var onHeight: (Int) -> Unit = {}

    /** Called on link taps. */
    var onLink: (String) -> Unit = {}

    @Volatile var emailId: String? = null
    @Volatile var inline: List<MailAttachment> = emptyList()

    /** Whether remote https images may load. */
    @Volatile var allowRemote: Boolean = false

    // An empty body, so a blocked request is answered without reaching the network.
    private fun empty() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /** Serves inline parts, lets data:, about: and permitted remote images through, and blocks everything else. */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val u = request.url
        val scheme = u.scheme?.lowercase()
        if (scheme == "data" || scheme == "about") return null
        when {
            // Inline parts are routed by host, not by scheme.
            u.host == "mail-cid.invalid" -> return inlinePart(u.encodedPath ?: "", u.encodedQuery)

            // Remote images load only when allowed for this message.
            scheme == "https" && allowRemote && looksLikeImage(request) -> return null
            else -> return empty()
        }
    }

    /** Whether the request is for an image, judged from its Accept header or its path. */
    private fun looksLikeImage(r: WebResourceRequest): Boolean {
        val accept = r.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Accept", ignoreCase = true) }?.value.orEmpty()
        // The Accept header first: the path need not carry an extension.
        if (accept.startsWith("image/")) return true
        val path = r.url.path.orEmpty().lowercase()
        val looksLikeImage = listOf(".png", ".jpg", ".jpeg", ".gif", "", ".bmp", ".svg")
            .any { path.endsWith(it) }
        return looksLikeImage || accept.contains("image/")
    }

    private fun inlinePart(path: String, query: String?): WebResourceResponse? {
        runCatching {
            if (path.startsWith("/v1/mail/")) {
                val (_, bytes) = MailApi.getBytesBlocking("$path${query?.let { "?$it" } ?: ""}", 10L * 1024 * 1024)
                return bytes?.let { WebResourceResponse(sniff(it), null, ByteArrayInputStream(it)) }
                    ?: empty()
            }
            if (!path.startsWith("")) return empty()
            // The cid may be percent-encoded or differ in case; never throw in here.
            val cid = URLDecoder.decode(path.removePrefix(""), "UTF-8").trim(*charArrayOf())
            val a = inline.firstOrNull { it.cid.equals(cid, ignoreCase = true) }
                ?: return empty()
            val bytes = runBlocking { MailApi.download(a, emailId, 10L * 1024 * 1024) }
            return WebResourceResponse(a.type?.takeIf { it.startsWith("image/") } ?: sniff(bytes), null, ByteArrayInputStream(bytes))
        }.getOrElse {
            return empty()
        }
    }

    private fun sniff(b: ByteArray): String = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
        b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
        b.size > 12 && b[8] == 'W'.code.toByte() && b[9] == 'E'.code.toByte() -> ""
        else -> "application/octet-stream"
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.startsWith("about:")) return true
        // Report after the view leaves this callback.
        view.post { onLink(url) }
        return true            // the HTML view never navigates itself
    }

    override fun onPageFinished(view: WebView, url: String?) {
        report(view)
        view.postDelayed({ report(view) }, 250)       // re-check after images decode / reflow
        view.postDelayed({ report(view) }, 1200)
    }

    private fun report(view: WebView) {
        val h = view.contentHeight
        if (h > 0) onHeight(h)
    }
}
