/*
 * Runs a private in-app browser: one WebView inside a Compose screen, with the shared BrowserState
 * `st` as the only link between them, since WebView callbacks write it and BrowserScreen reads it.
 * Every address, including the launching one, goes through navigate, which sends uncleared web
 * links to the link check in a coroutine, turns app links into a confirm dialog and refuses
 * blocked ones. Client sends each main-frame navigation that is not yet cleared back through
 * navigate, so pages can't skip the check. Downloads and app links only proceed from their
 * dialogs, and onDestroy wipes history, cache, cookies and web storage.
 */
package com.telriRen.gov.np.browser

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.format.Formatter
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.telriRen.gov.np.ui.theme.DigiNPLTheme
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The in-app private browser: a WebView behind a toolbar, with [LinkCheck] before each page,
 * a warning page, the address sheet, reader view, downloads and links to other apps after asking.
 */
class BrowserActivity : ComponentActivity() {
    /**
     * WebView callbacks, the download listener and the menu actions all write this one state
     * object, and BrowserScreen draws only from it.
     */
    internal val st = BrowserState()
    // Web URLs that passed the link check; these load without asking again.
    val cleared: MutableSet<String> = mutableSetOf()
    /**
     * Set only in onCreate after the URL extra is found, which is why onDestroy checks
     * isInitialized before touching it.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "url" extra the activity finishes before any WebView exists.
        val url = intent.getStringExtra(EXTRA_URL) ?: return finish()
        web = WebView(this).apply {
            // JavaScript must stay on for Reader.JS to run through evaluateJavascript, while file
            // and content access are off so pages can't read local files or content providers.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = Client()
            webChromeClient = object : WebChromeClient() {
                // newProgress runs 0 to 100, and the progress bar divides it by 100.
                override fun onProgressChanged(view: WebView, newProgress: Int) { st.progress = newProgress }
                override fun onReceivedTitle(view: WebView, title: String?) { st.title = title.orEmpty() }
            }
            // Nothing downloads here: filling st.download only opens the confirm dialog, and
            // download() runs only from its confirm button.
            setDownloadListener { dUrl, userAgent, disposition, mime, size ->
                st.download = DownloadAsk(
                    dUrl, SafeLinks.guessFileName(dUrl, disposition, mime), mime.orEmpty(), size,
                    SafeLinks.displayHost(SafeLinks.hostOf(dUrl)), userAgent,
                )
            }
        }
        // The first URL goes through navigate like any later link, so even the launching address
        // waits for the check.
        setContent { DigiNPLTheme { BrowserScreenContent(this, paper()) } }
        navigate(url)
    }

    override fun onDestroy() {
        // Nothing is kept after the browser closes.
        if (::web.isInitialized) {
            // The cookie and web storage calls act on the app's shared WebView stores, not just on
            // this WebView.
            web.clearHistory(); web.clearCache(true); web.destroy()
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        }
        super.onDestroy()
    }

    /** Loads [url] in the WebView; the link check has already passed. */
    fun load(url: String) {
        // Clearing pendingUrl makes the toolbar show st.url again, and any old error banner goes
        // away.
        st.pendingUrl = null
        st.error = null
        web.loadUrl(url)
    }

    // Web links are checked first (unless already cleared); links for other apps are asked about.
    private fun navigate(url: String) {
        // Any kind other than the three handled ones becomes an ACTION_VIEW question showing the
        // URL only up to its '?'.
        when (SafeLinks.kindOf(url)) {
            // A URL in cleared loads at once. Otherwise the toolbar shows it as pending and an
            // indeterminate bar runs while checkLink works.
            SafeLinks.Kind.Web -> if (url in cleared) load(url) else {
                st.pendingUrl = url
                st.checking = true
                lifecycleScope.launch { checkLink(url, SafeLinks.hostOf(url).orEmpty()) }
            }
            // Blocked links only get a snack and never load.
            SafeLinks.Kind.Blocked -> st.snack = "This link can't be opened"
            SafeLinks.Kind.Intent -> {
                // A malformed intent: URL gives null here, which falls through to the fallback URL
                // or the snack.
                val i = runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()
                val fallback = SafeLinks.intentFallbackUrl(url)
                // The intent is only offered when its package is listed in
                // SafeLinks.SAFE_INTENT_PACKAGES.
                if (i != null && SafeLinks.intentPackage(url) in SafeLinks.SAFE_INTENT_PACKAGES) {
                    // Dropping component and selector keeps the page from naming an exact
                    // activity, and BROWSABLE limits matches to activities that accept browser
                    // links. Even then the user is asked before anything starts.
                    i.component = null
                    i.selector = null
                    i.addCategory(Intent.CATEGORY_BROWSABLE)
                    st.external = ExternalAsk(url, i, "Open this link in another app?")
                } else if (fallback != null) navigate(fallback)
                else st.snack = "This link can't be opened"
            }
            else -> st.external = ExternalAsk(
                url, Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                "Open ${url.substringBefore('?')} in another app?",
            )
        }
    }

    private inner class Client : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself, and returning true cancels it so
         * navigate decides.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Sub-frames and cleared web pages load as they are.
            if (!request.isForMainFrame) return false
            if (SafeLinks.kindOf(url) == SafeLinks.Kind.Web && url in cleared) return false
            navigate(url)
            return true
        }

        /**
         * A new page drops reader view and any error left from the last page.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            st.url = url
            st.loading = true
            st.reader = null
            st.error = null
        }

        override fun onPageFinished(view: WebView, url: String) {
            st.loading = false
            st.title = view.title.orEmpty()
        }

        /**
         * Keeps st.url and the Back and Forward menu items in line with the WebView's history.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            st.url = url
            st.canBack = view.canGoBack()
            st.canForward = view.canGoForward()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures show a banner, so a failed image or script on a page shows
            // nothing.
            if (request.isForMainFrame) st.error = error.description.toString()
        }
    }

    fun copyLink() {
        // With no clipboard service the copy is skipped without a message.
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("link", st.url))
        st.snack = "Link copied"
    }

    fun openInBrowser() {
        // The current URL is handed to any app that takes ACTION_VIEW, and if none can, a snack
        // says so.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(st.url))) }
            .onFailure { st.snack = "No app can open this link" }
    }

    private fun share() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, st.url)
        startActivity(Intent.createChooser(send, "Share"))
    }

    // The page (its reader text when reader view is open) goes to Notes through BrowserBridgeReceiver.
    private fun saveClip() {
        // With reader view open, its title and plain text are sent. Otherwise the page title goes
        // with an empty body.
        val doc = st.reader
        // setClass makes the broadcast explicit, so only the app's own receiver gets it.
        sendBroadcast(Intent(BrowserBridgeReceiver.ACTION_SAVE_NOTE).setClass(this, BrowserBridgeReceiver::class.java)
            .putExtra(BrowserBridgeReceiver.EXTRA_TITLE, doc?.title ?: st.title).putExtra(BrowserBridgeReceiver.EXTRA_URL, st.url)
            .putExtra(BrowserBridgeReceiver.EXTRA_BODY, doc?.plainText.orEmpty()))
        st.snack = "Saved to Notes"
    }

    // Runs Reader.JS on the page; a page without enough text gets a message instead.
    private fun openReader() {
        web.evaluateJavascript(Reader.JS) { result ->
            val doc = Reader.parse(result)
            // Reader.parse may give null, and a document that fails isUseful is treated the same
            // way.
            if (doc != null && doc.isUseful()) st.reader = doc
            else st.snack = "Reader view isn't available for this page"
        }
    }

    private fun download(d: DownloadAsk) {
        // Any exception while building or queuing the request, such as a bad URI, ends in
        // "Download failed" instead of a crash.
        runCatching {
            // DownloadManager does the transfer outside this activity and saves it under the file
            // name guessed by SafeLinks in the public Downloads folder.
            val req = DownloadManager.Request(Uri.parse(d.url))
                .setMimeType(d.mime)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, d.fileName)
            // The page's user agent is passed on so the server sees the same client as the page.
            d.userAgent?.let { req.addRequestHeader("User-Agent", it) }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
        }
            .onSuccess { st.snack = "Downloading ${d.fileName}" }
            .onFailure { st.snack = "Download failed" }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun BrowserScreen(colors: PaperColors) {
        var sheet by remember { mutableStateOf(false) }
        var menu by remember { mutableStateOf(false) }
        // Back closes layers in order: reader view first, then the warning page, then WebView
        // history, and only then the browser. With reader open on a page that has history, the
        // first Back closes the reader and the second goes back a page.
        BackHandler {
            when {
                st.reader != null -> st.reader = null
                st.interstitial != null -> goBackFromWarning()
                web.canGoBack() -> web.goBack()
                else -> finish()
            }
        }
        Column(Modifier.fillMaxSize().background(colors.bg).systemBarsPadding()) {
            // Toolbar: close, title and host (opens the address sheet), share, menu.
            Row(Modifier.fillMaxWidth().background(colors.surface), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { finish() }) { CloseIconContent(colors) }
                // While a link is being checked, the toolbar names the waiting link, not the last
                // page that loaded.
                val shown = st.pendingUrl ?: st.url
                Column(Modifier.weight(1f).clickable { sheet = true }.padding(vertical = 6.dp)) {
                    Text(
                        st.title.ifBlank { SafeLinks.displayHost(SafeLinks.hostOf(shown)) },
                        color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The host shows in the danger colour whenever the shown URL is not https.
                    Text(
                        SafeLinks.displayHost(SafeLinks.hostOf(shown)),
                        color = if (SafeLinks.isHttps(shown)) colors.ink3 else colors.danger,
                        fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = { share() }) { ShareIconContent(colors) }
                Box {
                    IconButton(onClick = { menu = true }) { MoreIconContent(colors) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("Back") }, enabled = st.canBack,
                            onClick = { menu = false; web.goBack() })
                        DropdownMenuItem(text = { Text("Forward") }, enabled = st.canForward,
                            onClick = { menu = false; web.goForward() })
                        DropdownMenuItem(text = { Text("Reader view") }, onClick = { menu = false; openReader() })
                        DropdownMenuItem(text = { Text("Save to Notes") }, onClick = { menu = false; saveClip() })
                        // The URL is staged with ShareToChat and the browser closes, leaving
                        // MainActivity's ShareToChatSheet to pick a contact and send.
                        DropdownMenuItem(text = { Text("Send in DigiNepal chat") },
                            onClick = { menu = false; ShareToChat.offer(st.url); finish() })
                    }
                }
            }
            // Checking shows an indeterminate bar, and loading shows real progress: 45 from
            // onProgressChanged draws as 0.45.
            if (st.checking) LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.green)
            else if (st.loading) LinearProgressIndicator({ st.progress / 100f }, Modifier.fillMaxWidth(), color = colors.green)

            // Overlays draw in order over the page, so the snack sits above reader view, which
            // sits above the warning page and the error banner.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The factory hands back the one WebView built in onCreate, so a recomposition
                // never makes a new one.
                AndroidView(factory = { web }, modifier = Modifier.fillMaxSize())
                st.error?.let { Box(Modifier.padding(16.dp)) { Notice(colors, colors.danger, colors.dangerTint, it) } }
                st.interstitial?.let { WarningPage(colors, it) }
                st.reader?.let { ReaderPane(colors, it) }
                // The timer is keyed on the text: a new message restarts the 2.5 s wait, but
                // setting the same text again while it shows doesn't.
                st.snack?.let { msg ->
                    LaunchedEffect(msg) { delay(2500); st.snack = null }
                    Box(Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                        Notice(colors, colors.ink, colors.surface2, msg)
                    }
                }
            }
        }

        if (sheet) {
            ModalBottomSheet(onDismissRequest = { sheet = false }, containerColor = colors.surface) {
                // The sheet gets the host and URL of the loaded page (st.url), not of a pending
                // one, plus the activity itself.
                AddressSheetContent(SafeLinks.hostOf(st.url).orEmpty(), colors, st.url, this@BrowserActivity) { sheet = false }
            }
        }
        // Confirm clears the question before starting the intent, so a failed start leaves only
        // the snack and no dialog.
        st.external?.let { ask ->
            AlertDialog(
                onDismissRequest = { st.external = null },
                title = ComposableSingletonsBrowserActivity.`lambda-3`,
                text = { QuestionTextContent(ask) },
                confirmButton = {
                    TextButton(onClick = {
                        st.external = null
                        ask.intent?.let { i ->
                            runCatching { startActivity(i) }.onFailure { st.snack = "No app can open this link" }
                        }
                    }, content = ComposableSingletonsBrowserActivity.`lambda-1`)
                },
                dismissButton = { TextButton(onClick = { st.external = null }) { CancelButtonContent(colors) } },
            )
        }
        // A size of 0 or less means the server gave no length, and then the dialog shows only the
        // host.
        st.download?.let { d ->
            AlertDialog(
                onDismissRequest = { st.download = null },
                title = { Text(d.fileName) },
                text = {
                    Text(if (d.size > 0) "${Formatter.formatShortFileSize(this, d.size)} from ${d.host}" else d.host)
                },
                confirmButton = {
                    TextButton(onClick = { st.download = null; download(d) },
                        content = ComposableSingletonsBrowserActivity.`lambda-4`)
                },
                dismissButton = {
                    TextButton(onClick = { st.download = null }, content = ComposableSingletonsBrowserActivity.`lambda-2`)
                },
            )
        }
    }

    // "Go back" from the warning page: the checked page never loaded, so the browser closes
    // when there is nothing behind it.
    private fun goBackFromWarning() {
        // Dropping pendingUrl makes the toolbar fall back to the last page that loaded.
        st.interstitial = null
        st.pendingUrl = null
        // A null web.url means nothing ever loaded, as when the first link was the risky one, so
        // the browser closes instead of showing an empty page.
        if (web.url == null) finish()
    }

    /** The warning page shown instead of a link that [LinkCheck] found risky. */
    @Composable
    private fun WarningPage(colors: PaperColors, w: Interstitial) {
        // Only a Dangerous verdict gets the red "Known harmful site" heading, and any other
        // verdict gets the softer warning.
        val danger = w.verdict == LinkCheck.Verdict.Dangerous
        Column(Modifier.fillMaxSize().background(colors.bg).padding(24.dp)) {
            Text(
                if (danger) "Known harmful site" else "Be careful with this link",
                color = if (danger) colors.danger else colors.warning,
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Text(w.host, color = colors.ink, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp))
            // Reasons that LinkCheck.explain has no text for are left out of the list.
            w.reasons.mapNotNull { LinkCheck.explain(it) }.forEach {
                Text("•  $it", color = colors.ink2, fontSize = 14.sp, modifier = Modifier.padding(vertical = 3.dp))
            }
            Button(
                onClick = { goBackFromWarning() },
                modifier = Modifier.padding(top = 20.dp),
                content = ComposableSingletonsBrowserActivity.`lambda-5`,
            )
        }
    }

    /** Reader view of [doc], with a close button and "A+" to enlarge the text. */
    @Composable
    private fun ReaderPane(colors: PaperColors, doc: Reader.Doc) {
        // One scale value is shared by the header and every block, so a tap resizes all the reader
        // text at once.
        val scale = remember { mutableFloatStateOf(1f) }
        Column(Modifier.fillMaxSize().background(colors.bg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { st.reader = null }) { ReaderPaneCloseIcon(colors) }
                Box(Modifier.weight(1f))
                // Each tap enlarges by 0.15, up to 1.6, then starts again at 1.
                TextButton(onClick = { scale.floatValue = if (scale.floatValue >= 1.6f) 1f else scale.floatValue + 0.15f }) {
                    ReaderPaneTextButtonLabel(colors)
                }
            }
            // The list holds a header item, then one item for each block of doc, then a closing
            // item.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                item { ReaderPaneDocItem(doc, colors, scale) }
                items(doc.blocks) { ReaderPaneItemContent(it, colors, scale) }
                item(content = ComposableSingletonsBrowserActivity.`lambda-6`)
            }
        }
    }

    /** A rounded message box in [fg] on [bg]. */
    @Composable
    fun Notice(colors: PaperColors, fg: Color, bg: Color, text: String) {
        Text(
            text, color = fg, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(bg).padding(12.dp),
        )
    }

    companion object {
        private const val EXTRA_URL = "url"

        /** Opens [url] in the in-app browser. */
        fun launch(ctx: Context, url: String) {
            val i = Intent(ctx, BrowserActivity::class.java).putExtra(EXTRA_URL, url)
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }
}
