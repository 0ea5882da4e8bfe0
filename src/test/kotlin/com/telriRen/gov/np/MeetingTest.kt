package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.calls
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The encrypted meeting, in a process of its own: run in CallsTest's process, the calls tests after
 * it no longer saw their sockets come up (the LiveKit room it opens is the likely cause).
 */
@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun theOrganiserStartsAnEncryptedMeeting() {
        FakeAndroidKeyStore.install()   // the meeting key is kept in encrypted preferences
        val (me, _) = app.storeSession("+9779812000010")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Calendar) }
        app.waitFor("No meetings yet", 20_000)
        app.tap("Schedule")
        app.type("Title", "Ward security briefing")
        app.tap("Save")
        compose.waitUntil(20_000) { app.texts().let { "Ward security briefing" in it && "[Ward security briefing]" !in it } }
        app.tap("Start")
        // The encrypted pane joins the meeting's room through the server.
        val code = app.backend.calls.meetings.values.single { it["title"].toString().contains("Ward security briefing") }["code"].toString().trim('"')
        compose.waitUntil(30_000) { app.backend.calls.joins.contains(code to me) }
        assertEquals(Screen.Meeting, app.router.screen)
        app.waitFor("Meeting $code", 20_000)
    }
}
