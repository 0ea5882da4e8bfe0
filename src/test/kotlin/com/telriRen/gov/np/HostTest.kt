/*
 * Checks that each bottom-bar tab routes MainActivity to its screen. Before each tap, the router
 * is sent back to the Hub unless it is on Home. The test then waits up to ten seconds for the
 * router's screen to match the tab.
 */
package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host activity, MainActivity: what it provides and joins for every screen. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun theBottomBarsTabsOpenTheirScreens() {
        app.storeSession("+9779846000301")
        app.start()
        for ((tab, screen) in listOf("Chats" to Screen.Home, "Home" to Screen.Hub, "Jhalak" to Screen.Jhalak, "Mail" to Screen.Mail, "Feed" to Screen.Status)) {
            if (app.router.screen != Screen.Home) app.scenario.onActivity { it.router.go(Screen.Hub) }
            app.tap(tab)
            compose.waitUntil(10_000) { app.router.screen == screen }
        }
    }
}
