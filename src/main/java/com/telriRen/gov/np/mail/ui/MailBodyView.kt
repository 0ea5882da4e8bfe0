package com.telriRen.gov.np.mail.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.telriRen.gov.np.mail.MailAttachment
import com.telriRen.gov.np.mail.MailHtml

/**
 * The sandboxed reader WebView for untrusted mail HTML. JavaScript, file and content access
 * are all disabled (see the settings block and [MailWebClient]).
 *
 * It renders a sanitized, wrapped document and reports link taps out via [onLink]. Its only
 * own state is the measured content height, reported back by [MailWebClient] through
 * `onHeight`, which sizes the view.
 */
@Composable
fun MailBodyView(
    html: String,
    allowRemote: Boolean,
    /** Passed straight to [MailHtml.wrap]. */
    collapseQuotes: Boolean,
    /** Id of the shown message, handed to [MailWebClient] for `cid:` image loads. */
    emailId: String?,
    /** The [MailAttachment]s backing the document's inline (`cid:`) images. */
    inline: List<MailAttachment>,
    onLink: (String) -> Unit,
) {
    // sanitize()+wrap() once per input; `wrap` bakes `allowRemote`/`collapseQuotes` into the
    // document, so it has to re-run when those flip too, not just when `html` does.
    val doc = remember(html, allowRemote, collapseQuotes) { MailHtml.wrap(MailHtml.sanitize(html), allowRemote, collapseQuotes) }

    // The document's measured height as reported by the client. `0` until the first report
    // lands; the height below falls back to a fixed floor meanwhile.
    var heightDp by remember(doc) { mutableIntStateOf(0) }

    // Always forward link taps to the latest callback.
    val linkCb by rememberUpdatedState(onLink)

    // One client instance per `MailBodyView`, kept across recompositions.
    val client = remember { MailWebClient() }

    // The client is remembered once, but these fields are reassigned on every composition, so it
    // always reads the current flags, id, attachments and callbacks.
    client.allowRemote = allowRemote
    client.emailId = emailId
    client.inline = inline
    client.onLink = { linkCb(it) }
    // Skips equal reports. Because heightDp is remembered per doc, a new document starts back at
    // the 120dp floor until its first report arrives.
    client.onHeight = { h -> if (h != heightDp) heightDp = h }

    // For example, a reported height of 400 gives a 408dp view, and 0 gives the 120dp floor.
    val heightModifier = Modifier
        .fillMaxWidth()
        // A floor keeps an empty or not-yet-measured document from collapsing to a
        // zero-height view. `+ 8` adds a small margin to the reported height.
        .height(if (heightDp > 0) (heightDp + 8).dp else 120.dp)

    AndroidView(
        modifier = heightModifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // The height here is nominal; the Compose height modifier above sets the actual
                // size.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                settings.apply {
                    // Locked down: no JavaScript, no file/content access, no storage.
                    javaScriptEnabled = false
                    allowFileAccess = false
                    allowContentAccess = false
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                    domStorageEnabled = false
                    databaseEnabled = false
                    javaScriptCanOpenWindowsAutomatically = false
                    setSupportMultipleWindows(false)
                    setGeolocationEnabled(false)
                    mediaPlaybackRequiresUserGesture = true
                    loadsImagesAutomatically = true
                    // Network images start blocked; `update` decides per document.
                    blockNetworkImage = true
                    // Content wraps to the view rather than keeping its own wide layout.
                    setUseWideViewPort(false)
                    setLoadWithOverviewMode(false)
                    builtInZoomControls = false
                    textZoom = 100
                    cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                    safeBrowsingEnabled = true
                }
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // This is the same remembered client, so the WebView, built once in factory, sees
                // the fields refreshed above.
                webViewClient = client
                webChromeClient = null
                setLongClickable(true)
            }
        },
        update = { wv ->
            // loadData resets the page, so re-load only when the document itself changed,
            // not on every recomposition of the host.
            if (wv.getTag() != doc) {
                // The tag is set before loading, so a recomposition during the load compares equal
                // and does not start a second load.
                wv.setTag(doc)
                // Network images stay blocked unless remote content is allowed or the
                // document references inline (cid) images.
                wv.settings.blockNetworkImage = !allowRemote &&
                    !doc.contains("mail-cid.invalid/v1/") &&
                    !doc.contains("mail-cid.invalid/cid/")
                // With an about:blank base, the document has no file or app origin for relative
                // URLs to resolve against.
                wv.loadDataWithBaseURL("about:blank", doc, "text/html", "utf-8", null)
            }
        },
        onRelease = { wv ->
            // Stop any in-flight load, then tear the WebView down.
            wv.stopLoading()
            wv.destroy()
        },
    )
}
