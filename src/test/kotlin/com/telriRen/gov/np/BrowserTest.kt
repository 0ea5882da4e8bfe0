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
import com.telriRen.gov.np.browser.BrowserActivity
import com.telriRen.gov.np.browser.BrowserBridgeReceiver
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

    /** A clip from a page, sent as the save-to-notes broadcast, shows in the notes list. */
    @Test fun aClipFromAPageIsSavedToNotes() {
        app.storeSession("+9779817000013")
        app.start { it.getSharedPreferences("battery_prompt", android.content.Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit() }
        app.scenario.onActivity { it.router.openNotes() }
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("New note")).fetchSemanticsNodes().isNotEmpty() }
        app.ctx.sendBroadcast(Intent(BrowserBridgeReceiver.ACTION_SAVE_NOTE).setClass(app.ctx, BrowserBridgeReceiver::class.java)
            .putExtra(BrowserBridgeReceiver.EXTRA_TITLE, "Ward 7 road repair").putExtra(BrowserBridgeReceiver.EXTRA_URL, "https://news.example.org/ward-7")
            .putExtra(BrowserBridgeReceiver.EXTRA_BODY, "The road to the school will be repaired before the monsoon."))
        app.waitFor("Ward 7 road repair", 30_000)
    }

    private fun openBrowser(url: String): ActivityScenario<BrowserActivity> =
        ActivityScenario.launch(Intent(app.ctx, BrowserActivity::class.java).putExtra("url", url))
}

/** The browser's WebView: under Robolectric the page does not render, so a test plays the page's part on it. */
private fun ActivityScenario<BrowserActivity>.webView(): WebView {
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
