/*
 * Runs a document editor screen in which a bundled host page inside a WebView does the editing.
 * Kotlin code drives the page by evaluating calls on window.__dn and receives JSON messages back
 * through the dnNative bridge. A launched effect opens the document, importing an inbound file
 * from another app first. The resulting session goes to the page only after the page reports
 * ready; until then it waits in pendingOpen. Save, download, export and print commands pair a
 * script call with a CompletableDeferred on EditorState, which onHostMessage completes and a
 * timeout bounds. The WebView and the close action sit in weak maps keyed by the EditorState, and
 * leaving goes through done(), which saves first and may ask where an edited inbound file should
 * go.
 */
package com.telriRen.gov.np.ui.screens.office

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.browser.BrowserActivity
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.theme.paper
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.WeakHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Log tag for the page's "log" messages and for failures logged by openDocument.
 */
private const val TAG = "OfficeEditor"

/** Longest wait for the host page to confirm a save. */
private const val SAVE_WAIT_MS = 5_000L

// The WebView and the close action live beside their EditorState outside
// Compose state. Keys are weak, so entries go away with the state.
internal val webViews = WeakHashMap<EditorState, WebView>()
/**
 * Refilled on every composition of OfficeEditorScreen with a lambda that calls done(), so the
 * page's "close" message uses the current scope, context and router. The entry is removed when the
 * state leaves composition.
 */
internal val closeRequests = WeakHashMap<EditorState, () -> Unit>()

/**
 * Null before a WebView exists for this state or after disposal removed it. Callers use ?. and
 * then skip the JavaScript call without any message.
 */
private fun webViewOf(st: EditorState): WebView? = webViews[st]

/**
 * Does nothing when no screen has registered a close action for this state.
 */
private fun requestClose(st: EditorState) {
    closeRequests[st]?.invoke()
}

/**
 * The result callback is null, so any value the script returns is thrown away. Replies come back
 * only as bridge messages.
 */
private fun WebView.js(script: String) {
    evaluateJavascript(script, null)
}

/** Hand an editor session to the host page. */
private fun WebView.sendOpen(session: OfficeApi.EditorSession) {
    // JSONObject.toString() yields an object literal that is spliced straight into the script as
    // the argument. JSON escaping keeps quotes and backslashes inside their string values. A null
    // name leaves the key out, because org.json's put removes a key when given null.
    val msg = JSONObject()
        .put("url", session.actionUrl)
        .put("token", session.accessToken)
        .put("ttl", session.accessTokenTtl)
        .put("name", session.name)
    js("window.__dn && window.__dn.open($msg);")
}

/**
 * Callers run in coroutines of the composition's scope, which resume on the main thread after each
 * withContext, so the toast is shown from the main thread.
 */
internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/**
 * Turn an unsolicited download message from the host page into a share sheet.
 * Failures show one toast.
 */
private fun shareDownloaded(
    scope: CoroutineScope,
    state: EditorState,
    context: Context,
    message: JSONObject,
    fallbackExt: String,
) {
    // Runs in the screen's scope, so the work is cancelled if the screen leaves composition.
    scope.launch {
        try {
            val bytes = withContext(Dispatchers.Default) {
                // A missing data field becomes "" and decodes to an empty array, so an empty file
                // is still shared. Malformed Base64 throws IllegalArgumentException, which the
                // catch below turns into the toast.
                Base64.decode(message.optString("data"), Base64.DEFAULT)
            }
            val mime = message.optString("mime").ifEmpty { "application/octet-stream" }
            // The extension follows the MIME type when OfficeFormats knows that type; otherwise
            // the caller's fallback is used, which is "pdf" for unsolicited downloads.
            val ext = OfficeFormats.extForMime(mime) ?: fallbackExt
            // The page's filename is kept only if it has an extension. For example, "report" is
            // dropped and the name becomes stemOf(title) + "." + ext instead.
            val name = message.optString("filename").takeIf { OfficeFormats.extOf(it).isNotEmpty() }
                ?: OfficeFormats.stemOf(state.title) + "." + ext
            val file = withContext(Dispatchers.IO) {
                // Only the last path segment of a page-supplied name is used.
                File(context.cacheDir, File(name).name).apply { writeBytes(bytes) }
            }
            OfficeShare.share(context, file, mime, "Share")
        } catch (e: Exception) {
            toast(context, "Couldn't prepare the file.")
        }
    }
}

/** Every message the host page sends arrives here. */
private fun EditorState.onHostMessage(
    context: Context,
    scope: CoroutineScope,
    raw: String,
) {
    // Malformed JSON is dropped without a message, so a bad payload cannot change any state.
    val msg = try {
        JSONObject(raw)
    } catch (_: Exception) {
        return
    }
    // optString gives "" for a missing key, so a message without t, or with an unknown type,
    // matches no branch and has no effect.
    when (msg.optString("t")) {
        // The host page could not open the document.
        "failed" -> phase = Phase.Failed(
            if (msg.optString("reason") == "bad_action") "This document can't be opened here."
            else "The document couldn't be opened.",
        )
        "ready" -> {
            // Later ready signals, such as a repeat of onPageFinished's probe after another load,
            // are ignored, so a parked session is sent at most once per page.
            if (!pageReady) {
                pageReady = true
                // Pairs with openDocument, which parks the session here whenever it finishes
                // before the page reports ready. The field is cleared before sending.
                pendingOpen?.let {
                    pendingOpen = null
                    webViewOf(this)?.sendOpen(it)
                }
            }
        }
        "loaded" -> phase = Phase.Ready
        "modified" -> {
            // A missing v reads as false and marks the document clean.
            val changed = msg.optBoolean("v")
            dirty = changed
            // everModified survives a save, so leaving can still offer the
            // save-back choice.
            if (changed) everModified = true
        }
        // A save finished; wake any waiter.
        "saved" -> {
            // A saved message without ok counts as success, because the default is true. A failure
            // leaves dirty set, so done() and the ON_STOP save still see pending edits.
            val ok = msg.optBoolean("ok", true)
            if (ok) dirty = false
            // With no waiter, for example after a save the page started itself or the ON_STOP
            // save, only dirty is updated.
            saveWaiter?.complete(ok)
        }
        // Reply to a download-style command; unsolicited ones go to the share sheet.
        "download", "download_failed" -> {
            // complete() returns a non-null Boolean, so the elvis branch runs only when no waiter
            // exists, meaning no command is in flight. In that case a download is shared and a
            // failure is toasted. With a waiter, download_failed completes it with null, which
            // editorDownload returns as a null result.
            downloadWaiter?.complete(if (msg.optString("t") == "download") msg else null)
                ?: if (msg.optString("t") == "download") shareDownloaded(scope, this@onHostMessage, context, msg, "pdf")
                else toast(context, "The download didn't work. Try again.")
        }
        // Diagnostics from the host page.
        "log" -> Log.d(TAG, msg.optString("m"))
        // The viewer's own close button: routed through the same guarded done()
        // as the top-bar back arrow.
        "close" -> requestClose(this)
    }
}

// --- Import + open -------------------------------------------------------------------

/**
 * Imports a file that came from another app first when needed, then asks the
 * server for an editor session and hands it to the page.
 */
private suspend fun EditorState.openDocument(context: Context) {
    try {
        // The import runs only once. After it succeeds fileId is set, so a retry through a new
        // generation goes straight to opening.
        if (target.source == "inbound" && fileId.isEmpty()) {
            phase = Phase.Importing
            // A missing inboundUri throws an exception with no message, which ends in the generic
            // failure phase below.
            val uri = Uri.parse(target.inboundUri ?: throw IllegalStateException())
            val bytes = withContext(Dispatchers.IO) { OfficeShare.readBytes(context, uri) }
            // localLink creates the server copy and reports its id and whether the file is
            // password-protected. Both are kept on the state for the later actions and for
            // dropLocalCopy.
            val local = OfficeApi.localLink(bytes, target.name)
            fileId = local.id
            protectedDoc = local.protected
        }
        phase = Phase.Opening
        // vault selects the vault open call here, and currentBytes makes the same choice for
        // downloads.
        val session = if (vault) OfficeApi.openVault(fileId, title) else OfficeApi.open(fileId, title)
        // The session is rejected unless the action URL passes OfficeFormats' check and a token is
        // present, so the page is only ever handed a checked URL.
        if (!OfficeFormats.isAllowedActionUrl(session.actionUrl) ||
            session.accessToken.isEmpty()
        ) {
            phase = Phase.Failed("This document can't be opened here.")
            return
        }
        canWrite = session.canWrite
        // Within this method protectedDoc only turns on. A protected flag from the import or from
        // the session sticks.
        protectedDoc = protectedDoc || session.protected
        session.name?.takeIf { it.isNotBlank() }?.let { title = it }
        phase = Phase.Loading

        // If the page is not ready, the session waits in pendingOpen until onHostMessage sees
        // ready. The phase stays Loading until the page sends loaded, and the screen's 90-second
        // watchdog bounds that wait.
        if (pageReady) webViewOf(this)?.sendOpen(session) else pendingOpen = session
    } catch (e: OfficeApi.OfficeError) {
        phase = Phase.Failed(e.message ?: "The document couldn't be opened.")
    } catch (e: OfficeShare.TooLarge) {
        phase = Phase.Failed(e.message ?: "That file is too large.")
    } catch (e: Exception) {
        Log.w(TAG, "open failed", e)
        phase = Phase.Failed("The document couldn't be opened.")
    }
}

/** Retry from the failed state: reload the page if it never came up, else reopen. */
private fun EditorState.retry(scope: CoroutineScope, context: Context) {
    val wv = webViewOf(this)
    // Without a live page a fresh WebView is needed. Bumping generation rebuilds it through the
    // keyed remember and relaunches openDocument through the keyed LaunchedEffect.
    if (wv == null || !pageReady) {
        // A new generation builds a fresh WebView.
        generation++
    } else {
        // The page is still up, so only the server session is requested again. openDocument moves
        // the phase out of Failed as it goes.
        scope.launch { openDocument(context) }
    }
}

// --- Save coordination ------------------------------------------------------------

/**
 * Asks the host to save and waits up to [SAVE_WAIT_MS] for the confirmation.
 * True when nothing needed saving.
 */
private suspend fun EditorState.saveAndWait(): Boolean {
    // Returns true without touching the page when there is nothing to send. This lets shareFile
    // and pdfBytes call it unconditionally.
    if (!loaded || !canWrite || !dirty) return true
    val waiter = CompletableDeferred<Boolean>()
    // There is a single slot, so the "saved" message completes whichever waiter was stored last.
    saveWaiter = waiter
    webViewOf(this)?.js("window.__dn && window.__dn.save();")
    // A timeout maps to false, the same as an explicit failure. For example, no reply within 5,000
    // ms yields false, and done() then shows the background-saving toast.
    val ok = withTimeoutOrNull(SAVE_WAIT_MS) { waiter.await() } ?: false
    // Cleared after the wait, so a late "saved" message finds no waiter and only updates dirty.
    saveWaiter = null
    return ok
}

/**
 * Send a download-style command and wait for the host's reply. Null when the
 * document never loaded, on timeout or on a host error.
 */
private suspend fun EditorState.editorDownload(script: String, timeoutMs: Long = 60_000): ByteArray? {
    // When the document is not loaded, the method returns at once instead of waiting out the
    // timeout.
    if (!loaded) return null
    val waiter = CompletableDeferred<JSONObject?>()
    downloadWaiter = waiter
    webViewOf(this)?.js(script)
    // A null reply comes from either the timeout or download_failed, and callers cannot tell the
    // two apart.
    val reply = withTimeoutOrNull(timeoutMs) { waiter.await() }
    downloadWaiter = null
    // An empty or missing data field is treated as a failure and gives null rather than an empty
    // array.
    val data = reply?.optString("data").orEmpty()
    return if (data.isEmpty()) null else withContext(Dispatchers.Default) {
        Base64.decode(data, Base64.DEFAULT)
    }
}

// --- Bytes for the actions ---------------------------------------------------------

private suspend fun EditorState.currentBytes(): ByteArray =
    if (vault) OfficeApi.downloadVault(fileId) else OfficeApi.download(fileId)

/**
 * Bytes of the open document as a PDF. A PDF source is returned as is; anything
 * else is saved first and converted on the server, falling back to the
 * editor's own export when the document is password-protected or the
 * conversion fails while the editor is loaded.
 */
private suspend fun EditorState.pdfBytes(): ByteArray {
    // A PDF source skips both saving and conversion and returns the stored bytes as they are.
    if (ext == "pdf") return currentBytes()
    // The save result is ignored. Conversion goes ahead even after a timed-out save, using
    // whatever the server currently holds.
    saveAndWait()
    // Once the document is known to be password-protected, server conversion is skipped and the
    // editor export is used directly.
    if (!protectedDoc) {
        try {
            return OfficeApi.convertPdf(fileId, vault)
        } catch (e: OfficeApi.OfficeError) {
            when {
                // A 409 with password_protected marks the document protected for the rest of the
                // session, so later exports go straight to the editor. For any other error, the
                // editor is tried only when it is loaded; otherwise the error propagates.
                e.status == 409 && e.code == "password_protected" -> protectedDoc = true
                else -> if (!loaded) throw e // no editor to fall back to
            }
        }
    }
    // A null from editorDownload (not loaded, timeout, host error or empty data) becomes a 502
    // convert_failed error, whose message the callers show in a toast.
    return editorDownload("window.__dn && window.__dn.exportAs('pdf');")
        ?: throw OfficeApi.OfficeError(502, "convert_failed")
}

// --- Actions ----------------------------------------------------------------------

private fun EditorState.exportPdf(scope: CoroutineScope, context: Context) {
    // Ignored while another action runs or before the document has an id. The menu hides these
    // items in the same cases, and this check covers a tap that lands while state is changing.
    if (busy != null || fileId.isEmpty()) return
    scope.launch {
        // busy both shows the overlay and blocks the other actions until the finally block clears
        // it.
        busy = "Preparing PDF"
        try {
            val bytes = pdfBytes()
            // Written to cacheDir under the title's stem, replacing any earlier export with the
            // same name.
            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, OfficeFormats.stemOf(title) + ".pdf").apply { writeBytes(bytes) }
            }
            OfficeShare.share(context, file, "application/pdf", "Export PDF")
        } catch (e: OfficeApi.OfficeError) {
            toast(context, e.message ?: "Couldn't export the PDF.")
        } catch (e: Exception) {
            toast(context, "Couldn't export the PDF.")
        } finally {
            busy = null
        }
    }
}

private fun EditorState.shareFile(scope: CoroutineScope, context: Context) {
    if (busy != null || fileId.isEmpty()) return
    scope.launch {
        busy = "Preparing to share"
        try {
            // Save pending edits first so the shared copy is current.
            saveAndWait()
            // The bytes come from the server after the save attempt, so the shared file is
            // whatever was last saved. After a timed-out save, that can be the older copy.
            val bytes = currentBytes()
            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, OfficeFormats.stemOf(title) + "." + ext).apply { writeBytes(bytes) }
            }
            // The MIME type comes from the document's extension, not from the downloaded bytes.
            OfficeShare.share(context, file, OfficeFormats.mimeFor(ext), "Share")
        } catch (e: OfficeApi.OfficeError) {
            toast(context, e.message ?: "Couldn't share the document.")
        } catch (e: Exception) {
            toast(context, "Couldn't share the document.")
        } finally {
            busy = null
        }
    }
}

/** Print a PDF of the document through the system print service. */
private fun EditorState.printDoc(context: Context, scope: CoroutineScope) {
    if (busy != null || fileId.isEmpty()) return
    // Printing needs an Activity. From any other context the call returns before busy is set, so
    // nothing happens.
    val activity = context as? Activity ?: return
    scope.launch {
        busy = "Preparing to print"
        try {
            // The editor's own print output is tried first; a PDF source and a
            // missing reply go through pdfBytes().
            var bytes = if (ext == "pdf") null
                else editorDownload("window.__dn && window.__dn.print();")
            // pdfBytes is used when the editor's print gave nothing, for example after the
            // 60-second timeout, or when the source is a PDF. pdfBytes itself may still fall back
            // to the editor's exportAs path.
            if (bytes == null) bytes = pdfBytes()
            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, OfficeFormats.stemOf(title) + ".pdf").apply { writeBytes(bytes) }
            }
            // The title's stem names the print job as well as the cached file.
            OfficeShare.printPdf(activity, file, OfficeFormats.stemOf(title))
        } catch (e: OfficeApi.OfficeError) {
            toast(context, e.message ?: "Couldn't print the document.")
        } catch (e: Exception) {
            toast(context, "Couldn't print the document.")
        } finally {
            busy = null
        }
    }
}

// --- Leaving the editor --------------------------------------------------------------

/**
 * Return to the Documents route. An inbound session that is not the task root
 * finishes the activity instead.
 */
private fun leave(router: Router, state: EditorState, context: Context) {
    // The target is cleared first, so OfficeEditorScreen, if composed again, redirects to
    // Documents instead of reopening.
    router.officeTarget = null
    // finish() returns Unit, so the let runs and returns only when the context is an Activity that
    // is not the task root. In every other case navigation falls through to the Documents route.
    if (state.target.source == "inbound") {
        (context as? Activity)?.takeIf { !it.isTaskRoot }?.finish()?.let { return }
    }
    router.go(Screen.Documents)
}

/** Best-effort removal of the server copy made for an inbound file. */
private suspend fun EditorState.dropLocalCopy() {
    // Only inbound copies are deleted. Documents opened from the library keep their server file.
    if (target.source == "inbound" && fileId.isNotEmpty()) {
        try {
            // Errors are swallowed so that leaving never stalls on a failed delete.
            OfficeApi.delete(fileId)
        } catch (_: Exception) {
        }
    }
}

/**
 * Leaves the editor in a sequence that runs at most once at a time: save, an optional save-back
 * prompt, cleanup, then navigation.
 */
private fun EditorState.done(
    scope: CoroutineScope,
    context: Context,
    router: Router,
) {
    // closing stops a second back press or close message from starting another run while this one
    // is saving.
    if (closing) return
    closing = true
    scope.launch {
        // These are the same conditions as saveAndWait's early return, checked here so the Saving
        // overlay appears only when a save is actually sent.
        if (loaded && dirty && canWrite) {
            busy = "Saving"
            val ok = saveAndWait()
            busy = null
            // A failed or timed-out save does not block leaving; the user is told and the flow
            // continues.
            if (!ok) {
                toast(context, "Still saving in the background.")
            }
        }
        // Edited inbound files are not written back automatically: the user
        // decides which copy survives.
        if (target.source == "inbound" && everModified && fileId.isNotEmpty()) {
            // closing is reset so the dialog's choices, or a later back press, can proceed.
            // Navigation then waits for finishInbound.
            askSaveBack = true
            closing = false
            return@launch
        }
        // Reached for library documents and for inbound files that were never modified; for the
        // latter, the server copy is removed here.
        dropLocalCopy()
        leave(router, this@done, context)
    }
}

/**
 * Carries out the save-back choice. "original" writes the server copy over the source URI, and
 * "keep" uploads it as a new document. Any other choice, such as "discard", matches no branch and
 * goes straight to cleanup and leaving.
 */
private fun EditorState.finishInbound(
    scope: CoroutineScope,
    context: Context,
    router: Router,
    choice: String,
) {
    askSaveBack = false
    // Set before the coroutine starts, so back presses during the write are ignored by done().
    closing = true
    scope.launch {
        try {
            when (choice) {
                "original" -> {
                    busy = "Saving to the original file"
                    // The whole file is downloaded before the original is written.
                    val bytes = OfficeApi.download(fileId)
                    withContext(Dispatchers.IO) {
                        val uri = Uri.parse(target.inboundUri ?: throw IOException("no original file"))
                        // "wt" opens the file for writing with truncation, so a shorter new file
                        // leaves no tail of the old bytes. A null stream from the provider becomes
                        // an IOException.
                        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                            ?: throw IOException("can't open the original file")
                    }
                    toast(context, "Saved to the original file.")
                }
                "keep" -> {
                    busy = "Saving to DigiNepal Docs"
                    val bytes = OfficeApi.download(fileId)
                    // Uploaded under the current title, which openDocument may have replaced with
                    // the session's name.
                    OfficeApi.upload(bytes, title)
                    toast(context, "Saved to DigiNepal Docs.")
                }
            }
        } catch (e: OfficeApi.OfficeError) {
            busy = null
            closing = false
            toast(context, e.message ?: "Couldn't save the document.")
            askSaveBack = true
            return@launch
        } catch (e: Exception) {
            busy = null
            closing = false
            toast(context, "Couldn't write to the original file. Keep a copy in DigiNepal Docs instead.")
            askSaveBack = true
            return@launch
        }
        // Removal happens only after a choice succeeded, so a failed write never loses the edited
        // copy.
        dropLocalCopy()
        busy = null
        leave(router, this@finishInbound, context)
    }
}

// --- WebView --------------------------------------------------------------------------

/**
 * The editor host page in a locked-down WebView: no file or content access, no
 * mixed content, no popups or geolocation. Messages from the page come through
 * the dnNative bridge.
 */
private fun buildEditorWebView(
    ctx: Context,
    onMessage: (String) -> Unit,
    onRendererGone: () -> Unit,
    onFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
): WebView {
    val wv = WebView(ctx)
    wv.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    )
    wv.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        allowFileAccess = false
        allowContentAccess = false
        setSupportMultipleWindows(false)
        javaScriptCanOpenWindowsAutomatically = false
        setGeolocationEnabled(false)
        builtInZoomControls = false
        displayZoomControls = false
    }
    wv.webViewClient = object : WebViewClient() {
        // Returning true cancels the navigation in this WebView; returning false lets it proceed.
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            val url = req.url.toString()
            val scheme = (req.url.scheme ?: "").lowercase(Locale.ROOT)
            // Frames: only our own pages and about:/blob: URLs load.
            if (!req.isForMainFrame) {
                // For subframes, true means blocked: a frame loads only when its URL is one of
                // ours or uses about or blob.
                return !OfficeFormats.isOurUrl(url) && scheme != "about" && scheme != "blob"
            }
            // Main-frame links open in the in-app browser, never in the editor.
            if (setOf("https", "http", "mailto", "tel").contains(scheme)) {
                // Main-frame URLs with any other scheme are dropped without any action, because
                // the method returns true below.
                BrowserActivity.launch(view.context, url)
            }
            // Every main-frame navigation is cancelled, so the editor page itself stays loaded.
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Probes for the host object after each page load. evaluateJavascript returns the
            // JSON-encoded result, so the string "true" means window.__dn exists. A synthetic
            // ready message then takes the same onMessage path as the page's own messages.
            view.evaluateJavascript("(function(){return !!window.__dn})()") { result ->
                if (result == "true") {
                    onMessage("{\"t\":\"ready\"}")
                }
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true tells WebView the loss was handled, so the app process is not killed.
            // This WebView cannot be used afterwards, and because the callback clears pageReady,
            // Retry bumps generation to build a new one.
            onRendererGone()
            return true
        }
    }
    wv.webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean = onFileChooser(filePathCallback, fileChooserParams)
    }
    // The origin-restricted listener is used where supported. A JavascriptInterface object is
    // reachable from any frame, so the fallback checks the page URL on every call.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        WebViewCompat.addWebMessageListener(
            wv,
            "dnNative",
            setOf("https://officehub.example"),
        ) { _, message, sourceOrigin, isMainFrame, _ ->
            if (isMainFrame && sourceOrigin.scheme == "https" && sourceOrigin.host == OfficeFormats.HOST) {
                // Only main-frame messages from an https origin whose host equals
                // OfficeFormats.HOST are forwarded; a null payload is ignored.
                message.data?.let { onMessage(it) }
            }
        }
    } else {
        // JavascriptInterface methods run on a WebView background thread, so each message is
        // posted to the main looper before it touches state.
        val main = Handler(Looper.getMainLooper())
        wv.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(s: String) {
                main.post {
                    // wv.url is read on the main thread, where WebView calls must be made.
                    // Messages that arrive while some other URL is shown are dropped.
                    if (OfficeFormats.isOurUrl(wv.url)) {
                        onMessage(s)
                    }
                }
            }
        }, "dnNative")
    }
    // The host page is read from the app's assets and loaded under a fixed https base URL, so it
    // runs with an https origin rather than a data or file origin.
    val html = ctx.assets.open("office_host.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
    wv.loadDataWithBaseURL("https://officehub.example/", html, "text/html", "utf-8", "https://officehub.example/")
    return wv
}

// --- Screen ------------------------------------------------------------------------

/** Full-screen document editor hosted in a WebView. */
@Composable
fun OfficeEditorScreen(router: Router) {
    // Read directly from the router; leave() clears it before navigating.
    val target = router.officeTarget
    // Nothing to open: go back to the library.
    if (target == null) {
        LaunchedEffect(Unit) { router.go(Screen.Documents) }
        return
    }
    val context = LocalContext.current
    val colors = paper()
    // This scope is cancelled when the screen leaves composition, which ends any running action or
    // open.
    val scope = rememberCoroutineScope()

    // One state per target.
    val state = remember(target) { EditorState(target) }

    // System file picker for the editor's upload dialogs.
    val chooser = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = state.fileChooser
        // Cleared before the callback runs, so a stale callback is never answered twice.
        // parseResult yields null when the picker was cancelled.
        state.fileChooser = null
        callback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
    }

    // A new generation builds a fresh WebView.
    val webView = remember(state, state.generation) {
        // Keyed on state and generation. A retry's generation bump disposes the old view through
        // the DisposableEffect below and builds this fresh one.
        buildEditorWebView(
            ctx = context,
            onMessage = { raw -> state.onHostMessage(context, scope, raw) },
            onRendererGone = {
                state.pageReady = false
                state.phase = Phase.Failed("The editor stopped unexpectedly.")
            },
            // Cancel a stale callback first, then launch the system picker;
            // report failure when no picker can be shown.
            onFileChooser = { callback, params ->
                state.fileChooser?.onReceiveValue(null)
                state.fileChooser = callback
                try {
                    // If no activity can handle the intent, launch throws. The catch then drops
                    // the stored callback and returns false to WebView.
                    chooser.launch(params.createIntent())
                    true
                } catch (e: Exception) {
                    state.fileChooser = null
                    false
                }
            },
        ).also { fresh ->
            state.pageReady = false
            // Registered at once, so webViewOf finds the new view before the page's ready message
            // can arrive.
            webViews[state] = fresh
        }
    }
    DisposableEffect(webView) {
        onDispose {
            // The map entry is removed only if it still points at this view, so disposing an old
            // generation cannot unregister its replacement.
            if (webViews[state] === webView) webViews.remove(state)
            (webView.parent as? ViewGroup)?.removeView(webView)
            // Detached from its parent first, since WebView expects destroy() to be called only
            // after removal from the view hierarchy.
            webView.stopLoading()
            webView.destroy()
        }
    }

    // Open the document (importing it first when it came from another app);
    // runs again on each reload.
    LaunchedEffect(state, state.generation) { state.openDocument(context) }

    // A document still loading after 90 s is reported as failed.
    LaunchedEffect(state.phase) {
        // Keyed on phase, so leaving Loading cancels the delay. For example, Loading followed by
        // Ready after 10 s stops the timer; the second check guards the final moment.
        if (state.phase == Phase.Loading) {
            delay(90_000)
            if (state.phase == Phase.Loading) {
                state.phase = Phase.Failed("The document is taking too long to open.")
            }
        }
    }

    // The host's close message takes the same guarded done() path as the back arrow.
    closeRequests[state] = { state.done(scope, context, router) }
    // The lambda above is re-registered on every composition with the latest scope, context and
    // router. This effect only drops it when the state leaves composition.
    DisposableEffect(state) {
        onDispose { closeRequests.remove(state) }
    }

    // The system back gesture leaves the editor through the same guarded done()
    // path as the top bar.
    BackHandler {
        // BackHandler always intercepts, so a back press while closing is ignored inside done()
        // rather than leaving the screen.
        state.done(scope, context, router)
    }

    // Best-effort save of a dirty document when the app goes to the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, state) {
        // ON_STOP only sends the save script and does not wait. If a "saved" reply comes,
        // onHostMessage clears dirty.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP &&
                state.loaded && state.dirty && state.canWrite
            ) {
                webViewOf(state)?.js("window.__dn && window.__dn.save();")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Read once into a local so the when below can smart-cast Failed and read its message.
    val phase = state.phase
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        var menuOpen by remember { mutableStateOf(false) }
        GlobalTopBar(
            title = state.title,
            subtitle = when {
                !state.canWrite -> "View only"
                state.protectedDoc -> "Password-protected"
                else -> null
            },
            onBack = {
                if (!state.closing) state.done(scope, context, router)
            },
            overflow = buildList {
                // The overflow list is rebuilt on each composition: actions appear once the
                // document has an id and disappear while an action is busy.
                if (state.fileId.isNotEmpty() && state.busy == null) {
                    add(TopAction(Icons.Outlined.PictureAsPdf, "Export PDF") {
                        state.exportPdf(scope, context)
                    })
                    add(TopAction(Icons.Outlined.Share, "Share or download") {
                        state.shareFile(scope, context)
                    })
                    // Print is offered only when the editor is loaded or the source is a PDF.
                    if (state.loaded || state.ext == "pdf") add(
                        TopAction(Icons.Outlined.Print, "Print") { state.printDoc(context, scope) },
                    )
                }
            },
        )

        // The editor fills what the bars and the keyboard leave.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.navigationBars.union(WindowInsets.ime),
                ),
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    // A view handed over from an earlier composition must leave
                    // its old parent first.
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView
                },
            )

            // The overlays draw over the WebView, which stays composed underneath, so the page
            // keeps loading while covered.
            when (phase) {
                Phase.Ready -> Unit
                is Phase.Failed -> FailedOverlay(
                    message = phase.message,
                    onRetry = { state.retry(scope, context) },
                )
                else -> LoadingOverlay(
                    label = when (phase) {
                        Phase.Importing -> "Preparing your document"
                        Phase.Opening -> "Opening"
                        else -> "Loading DigiNepal Docs"
                    },
                )
            }

            // Drawn last, so the busy overlay sits above any loading or failed overlay and absorbs
            // taps.
            state.busy?.let { BusyOverlay(it) }
        }
    }

    // Dismissing only hides the dialog. closing was already reset, so a later back press runs
    // done() and asks again.
    if (state.askSaveBack) {
        SaveBackDialog(
            state = state,
            onChoice = { choice -> state.finishInbound(scope, context, router, choice) },
            onDismiss = { state.askSaveBack = false },
        )
    }
}

/**
 * Full-screen cover in the background color that hides the WebView until the document is ready.
 */
@Composable
private fun LoadingOverlay(label: String) {
    val colors = paper()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = colors.green)
        Spacer(Modifier.height(14.dp))
        Text(text = label, color = colors.ink2, fontSize = 14.sp)
    }
}

/**
 * Opaque cover showing the error text. Retry calls EditorState.retry, which either rebuilds the
 * page or reopens the session.
 */
@Composable
private fun FailedOverlay(
    message: String,
    onRetry: () -> Unit,
) {
    val colors = paper()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = colors.ink3,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = message,
            color = colors.ink,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.green,
                contentColor = colors.onGreen,
            ),
        ) {
            Text("Retry")
        }
    }
}

@Composable
private fun BusyOverlay(label: String) {
    val colors = paper()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.25f))
            .clickable(enabled = true) {}, // absorb taps while an action runs
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.green,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(12.dp))
            Text(text = label, color = colors.ink, fontSize = 14.sp)
        }
    }
}

/**
 * Offers only the choices that can work. Overwrite needs a source URI that is writable, either by
 * the target's flag or by OfficeShare's check. Keep needs an extension in OFFICE_EXTS, and Discard
 * is always offered.
 */
@Composable
private fun SaveBackDialog(
    state: EditorState,
    onChoice: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = paper()
    val context = LocalContext.current
    val uri = state.target.inboundUri?.let(Uri::parse)
    val canOverwrite = uri != null &&
        (state.target.inboundWritable || OfficeShare.canWrite(context, uri))
    val canKeep = state.ext in OfficeFormats.OFFICE_EXTS
    // confirmButton is empty because each choice is its own TextButton inside the text area.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Back to editing")
            }
        },
        title = { Text("Save your changes") },
        text = {
            Column {
                Text(
                    text = "This document came from another app.",
                    color = colors.ink2,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                if (canOverwrite) TextButton(onClick = { onChoice("original") }) {
                    Text("Save to the original file")
                }
                if (canKeep) TextButton(onClick = { onChoice("keep") }) {
                    Text("Keep in DigiNepal Docs")
                }
                TextButton(onClick = { onChoice("discard") }) {
                    Text("Discard", color = colors.danger)
                }
            }
        },
    )
}
