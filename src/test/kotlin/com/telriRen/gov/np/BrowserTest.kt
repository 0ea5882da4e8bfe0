package com.telriRen.gov.np

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.telriRen.gov.np.browser.BrowserActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The in-app browser: a link is checked before it loads, and a risky one gets the warning page instead. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun aLinkHidingAUserNameGetsTheWarningPage() {
        app.storeSession("+9779817000007")
        app.start()
        ActivityScenario.launch<BrowserActivity>(
            Intent(app.ctx, BrowserActivity::class.java).putExtra("url", "https://paypal.com@login-check.example/verify"))
        app.waitFor("Known harmful site", 30_000)
        app.waitFor("The address hides a user name before the real site.")
    }
}
