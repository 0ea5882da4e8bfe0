package com.telriRen.gov.np

import android.content.Intent
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telriRen.gov.np.browser.BrowserActivity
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
