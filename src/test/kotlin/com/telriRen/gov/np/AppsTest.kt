/*
 * Exercises the Apps grid and the web pane under Robolectric through the App helper and this
 * Compose rule. Each test stores a session, starts the app, steers the router and then waits on
 * router.screen. The grid is reopened before every tile because each tap navigates away from it.
 * The second test checks the session cookie handed to the web pane, then feeds the WebView client
 * a hand-built request, as a link tap would.
 */
package com.telriRen.gov.np

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Apps grid: a native tile opens its screen, a web tile the web pane, an external tile the other app. */
@RunWith(RobolectricTestRunner::class)
class AppsTest {
    /**
     * The empty rule launches no activity of its own; App starts and holds the scenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    // A test's activity left running keeps Compose from settling in the next one.
    @After fun close() { runCatching { app.scenario.close() } }

    private fun openApps() {
        app.scenario.onActivity { it.router.go(Screen.Apps) }
        // Tiles are only tapped once the grid's heading has appeared, waiting up to a minute.
        app.waitFor("Native apps", 60_000)
    }

    private fun tapTile(title: String) {
        // Scrolls the grid's scrollable container until a node with this text exists, so a tile
        // past the visible area is brought in before the tap.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        app.tap(title)
    }

    @Test fun tilesOpenTheirScreenWebPaneOrApp() {
        app.storeSession("+9779827000005")
        app.start()
        openApps()
        tapTile("Today")
        compose.waitUntil(30_000) { app.router.screen == Screen.Today }
        openApps()
        tapTile("Hotels")
        compose.waitUntil(30_000) { app.router.screen == Screen.WebPane }
        assertEquals("https://apps.example/#/v2/hotels", app.router.activeWebPaneUrl)
        openApps()
        tapTile("eSewa")
        var opened: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the elvis keeps the first one
        // found and a later empty poll cannot reset it to null.
        compose.waitUntil(30_000) { app.scenario.onActivity { a -> opened = opened ?: shadowOf(a).nextStartedActivity }; opened != null }
        assertTrue(opened!!.action == Intent.ACTION_VIEW && opened!!.dataString == "https://esewa.com.np")
    }

    @Test fun theWebPaneCarriesTheSessionAndRoutesOwnLinksToNativeScreens() {
        // The returned token is the value the web pane's cookie must carry.
        val (_, token) = app.storeSession("+9779851000031")
        app.start()
        app.scenario.onActivity { it.router.openWebPane("https://portal.example/news", "News") }
        compose.waitUntil(30_000) { app.router.screen == Screen.WebPane }
        compose.waitForIdle()
        // getCookie can return null; orEmpty turns that into a failed assertion rather than an
        // exception.
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").orEmpty().contains("nep_session=$token"))
        // A link on the page to the app's own site opens the native screen.
        lateinit var wv: WebView
        // Depth-first search returning the first WebView in the view tree.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        app.scenario.onActivity { wv = find(it.window.decorView)!! }
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://browserhost.example/workspace")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client handled the URL itself instead of letting the WebView load it.
        app.scenario.onActivity { assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, link)) }
        compose.waitUntil(30_000) { app.router.screen == Screen.Workspace }
    }
}
