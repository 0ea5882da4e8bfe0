package com.telriRen.gov.np

import android.content.Intent
import android.app.Application
import android.app.DownloadManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import backend.chats
import backend.nc2
import com.telriRen.gov.np.browser.BrowserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The in-app browser: a link is checked before it loads, and a risky one gets the warning page instead. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun aLinkHidingAUserNameGetsTheWarningPage() {
        app.storeSession("+9779817000007")
        app.start()
        ActivityScenario.launch<BrowserActivity>(
            Intent(app.ctx, BrowserActivity::class.java).putExtra("url", "https://paypal.com@login-check.example/verify"))
        app.waitFor("Known harmful site", 30_000)
        app.waitFor("The address hides a user name before the real site.")
    }

    /** A page's link that turns out to be a file: after the download is confirmed, it is handed to the phone's downloads. */
    @Test fun downloadAFileAfterConfirming() {
        app.storeSession("+9779817000010")
        app.start()
        val browser = openBrowser("https://ward7.example.org/notices")
        // The link check passed: the page loads.
        compose.waitUntil(30_000) { shadowOf(browser.webView()).lastLoadedUrl == "https://ward7.example.org/notices" }
        // The page's link is a file: the WebView hands it to the download listener.
        browser.onActivity { shadowOf(browser.webView()).downloadListener.onDownloadStart(
            "https://ward7.example.org/files/budget.pdf", "Mozilla/5.0", "attachment; filename=\"Ward budget.pdf\"", "application/pdf", 52_000) }
        app.waitFor("Ward budget.pdf")
        app.tap("Download")
        app.waitFor("Downloading Ward budget.pdf")
        val downloads = shadowOf(app.ctx.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("https://ward7.example.org/files/budget.pdf", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    /** A download whose address is not http or https (a blob link) fails with a notice instead of closing the browser. */
    @Test fun aBlobDownloadFailsWithANotice() {
        app.storeSession("+9779817000012")
        app.start()
        val browser = openBrowser("https://ward7.example.org/notices")
        compose.waitUntil(30_000) { shadowOf(browser.webView()).lastLoadedUrl == "https://ward7.example.org/notices" }
        browser.onActivity { shadowOf(browser.webView()).downloadListener.onDownloadStart(
            "blob:https://ward7.example.org/ab12", "Mozilla/5.0", "attachment; filename=\"Ward map.pdf\"", "application/pdf", 10_000) }
        app.waitFor("Ward map.pdf")
        app.tap("Download")
        app.waitFor("Download failed")
        assertEquals(0, shadowOf(app.ctx.getSystemService(DownloadManager::class.java)).requestCount)
    }

    /** An intent: link for a known payment app opens that app once the person confirms leaving. */
    @Test fun anAppLinkOpensTheAppAfterConfirming() {
        app.storeSession("+9779817000011")
        app.start()
        val browser = openBrowser("intent://pay/ward-7#Intent;scheme=khalti;package=com.khalti;end")
        app.waitFor("Leave DigiNepal?")
        app.waitFor("Open this link in another app?")
        app.tap("Open")
        var started: Intent? = null
        browser.onActivity { started = shadowOf(it).nextStartedActivity }
        assertEquals("com.khalti", started?.`package`)
        assertEquals("khalti://pay/ward-7", started?.dataString)
    }

    /** Reader view: the page's readable text, as the page's reader script returns it, shows in the reader pane. */
    @Test fun readerViewShowsThePagesText() {
        app.storeSession("+9779817000012")
        app.start()
        val browser = openBrowser("https://news.example.org/ward-7")
        compose.waitUntil(30_000) { shadowOf(browser.webView()).lastLoadedUrl == "https://news.example.org/ward-7" }
        compose.onNode(hasContentDescription("More")).performClick()
        compose.waitForIdle()
        app.tap("Reader view")
        val para = "The ward office will repair the road to the school before the monsoon, and the budget for it was passed on Sunday. " +
            "Residents can see the plan at the ward office and send comments until the end of the month."
        val page = org.json.JSONObject().put("title", "Ward 7 road repair").put("site", "news.example.org")
            .put("blocks", org.json.JSONArray().put(org.json.JSONObject().put("k", "p").put("t", para)))
        // The page answers the reader script (evaluateJavascript hands back a JSON-encoded string).
        browser.onActivity { shadowOf(browser.webView()).lastEvaluatedJavascriptCallback.onReceiveValue(org.json.JSONObject.quote(page.toString())) }
        app.waitFor("Ward 7 road repair")
        app.waitFor(para)
    }

    /** Save to Notes in the browser's menu: the page is a note in the notes list. */
    @Test fun aClipFromAPageIsSavedToNotes() {
        app.storeSession("+9779817000013")
        app.start { it.getSharedPreferences("battery_prompt", android.content.Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit() }
        val browser = openBrowser("https://news.example.org/ward-7")
        app.pageLoads(browser, "https://news.example.org/ward-7", "Ward 7 road repair")
        compose.onNode(hasContentDescription("More")).performClick()
        compose.waitForIdle()
        app.tap("Save to Notes")
        browser.close()
        app.scenario.onActivity { it.router.openNotes() }
        app.waitFor("Ward 7 road repair", 30_000)
    }

    /** The address sheet, opened from the toolbar's title, shows the full address and copies it. */
    @Test fun theAddressSheetCopiesTheLink() {
        app.storeSession("+9779817000014")
        app.start()
        app.pageLoads(openBrowser("https://ward7.example.org/notices?page=2"), "https://ward7.example.org/notices?page=2", "Ward 7 notices")
        app.tap("Ward 7 notices")
        app.waitFor("Connection is encrypted.")
        app.tap("Copy link")
        val clip = app.ctx.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("https://ward7.example.org/notices?page=2", clip.getItemAt(0).text.toString())
    }

    /** Share in the toolbar hands the page's address to the phone's share sheet. */
    @Test fun shareHandsThePageToTheShareSheet() {
        app.storeSession("+9779817000015")
        app.start()
        val browser = openBrowser("https://news.example.org/ward-7")
        app.pageLoads(browser, "https://news.example.org/ward-7", "Ward 7 road repair")
        compose.onNode(hasContentDescription("Share")).performClick()
        compose.waitForIdle()
        var chooser: Intent? = null
        browser.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://news.example.org/ward-7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun openBrowser(url: String): ActivityScenario<BrowserActivity> =
        ActivityScenario.launch(Intent(app.ctx, BrowserActivity::class.java).putExtra("url", url))
}

/** Once the link check passed and the page is loading, the page starts and gives its [title], as a WebView reports them. */
internal fun App.pageLoads(browser: ActivityScenario<BrowserActivity>, url: String, title: String) {
    compose.waitUntil(30_000) { shadowOf(browser.webView()).lastLoadedUrl == url }
    browser.onActivity { val web = browser.webView(); web.webViewClient.onPageStarted(web, url, null); web.webChromeClient!!.onReceivedTitle(web, title) }
    waitFor(title)
}

/** The browser's WebView: under Robolectric the page does not render, so a test plays the page's part on it. */
internal fun ActivityScenario<BrowserActivity>.webView(): WebView {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var web: WebView? = null
    onActivity { web = find(it.window.decorView) }
    return web!!
}

/** A link tapped in a chat message opens in the in-app browser (a class of its own: the live socket lasts for the process). */
@RunWith(RobolectricTestRunner::class)
class BrowserChatLinkTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /** A link in a chat message, tapped, opens in the app's browser (where it is checked), not in another app. */
    @Test fun aLinkInAChatMessageOpensInTheApp() {
        app.plainChat("+9779817000008", "+9779817000009", "Gita Rai", "https://news.example.org/ward-7")
        compose.onAllNodes(hasText("https://news.example.org/ward-7"), useUnmergedTree = true)[0].performClick()
        compose.waitForIdle()
        val started = shadowOf(app.ctx as Application).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started?.component?.className)
        assertEquals("https://news.example.org/ward-7", started.getStringExtra("url"))
    }
}

/** Send in DigiNepal chat from the browser's menu (a class of its own: the live socket and secure messaging's state last for the process). */
@RunWith(RobolectricTestRunner::class)
class BrowserShareToChatTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    /** The page's address goes, once a contact is picked and the send confirmed, to that person's chat. */
    @Test fun sendThePageInAChat() {
        FakeAndroidKeyStore.install()
        app.backend.nc2.served = false
        val (me, peer) = app.twoUsers("+9779817000016", "+9779817000017", "Hari Thapa")
        app.start { it.getSharedPreferences("battery_prompt", android.content.Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit() }
        app.pageLoads(ActivityScenario.launch(Intent(app.ctx, BrowserActivity::class.java).putExtra("url", "https://news.example.org/ward-7")),
            "https://news.example.org/ward-7", "Ward 7 road repair")
        compose.onNode(hasContentDescription("More")).performClick()
        compose.waitForIdle()
        app.tap("Send in DigiNepal chat")
        app.waitFor("Hari Thapa")
        app.tap("Hari Thapa")
        app.waitFor("Send to Hari Thapa?")
        app.tap("Send")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer && it.body == "https://news.example.org/ward-7" } }
    }
}
