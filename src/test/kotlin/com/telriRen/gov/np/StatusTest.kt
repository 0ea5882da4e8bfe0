package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status feed: post a status and see it in the feed. */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun postAStatusAndSeeItInTheFeed() {
        app.storeSession("+9779801000011")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.type("", "Road to Pokhara is open again")
        app.tap("Post")
        app.waitFor("Road to Pokhara is open again")
        compose.waitUntil(10_000) { app.texts().count { it == "Road to Pokhara is open again" } == 1 && app.texts().none { it == "[Road to Pokhara is open again]" } }
    }
}
