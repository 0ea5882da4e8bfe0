package com.telriRen.gov.np

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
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
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    private fun openApps() {
        app.scenario.onActivity { it.router.go(Screen.Apps) }
        app.waitFor("Native apps", 60_000)
    }

    private fun tapTile(title: String) {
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
        compose.waitUntil(30_000) { app.scenario.onActivity { a -> opened = opened ?: shadowOf(a).nextStartedActivity }; opened != null }
        assertTrue(opened!!.action == Intent.ACTION_VIEW && opened!!.dataString == "https://esewa.com.np")
    }
}
