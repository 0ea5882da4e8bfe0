package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.relayRtc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls and meetings: call history and the calendar. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** The peer's phone places a call over its socket frames, as its own app would. */
    private fun frame(from: String, type: String, to: String, callId: String, build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
        app.backend.relayRtc(from, buildJsonObject {
            put("type", type); put("to", to); put("call_id", callId); put("payload", buildJsonObject(build))
        })

    @Test fun callHistoryListsPastCalls() {
        val (peer, _) = app.storeSession("+9779809000002")
        app.backend.users[peer] = buildJsonObject { put("user_id", peer); put("display_name", "Sita Rai") }
        val (me, _) = app.storeSession("+9779809000001")
        // Sita's video call was answered and ended; her voice call was declined.
        frame(peer, "rtc-offer", me, "call-1") { put("video", true) }
        frame(me, "rtc-answer", peer, "call-1")
        frame(peer, "rtc-end", me, "call-1") { put("reason", "hangup") }
        frame(peer, "rtc-offer", me, "call-2") { put("video", false) }
        frame(me, "rtc-end", peer, "call-2") { put("reason", "declined") }
        app.start()
        app.scenario.onActivity { it.router.go(Screen.CallHistory) }
        app.waitFor("Voice · Declined")
        assertTrue(app.texts().count { it == "Sita Rai" } == 2)
        assertTrue(app.texts().any { it.startsWith("Video · 0:") })
    }

    @Test fun calendarSchedulesAndOpensAMeeting() {
        app.storeSession("+9779809000003")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Calendar) }
        app.waitFor("No meetings yet")
        app.tap("Schedule")
        app.type("Title", "Ward budget review")
        app.tap("Save")
        app.waitFor("Ward budget review")
        app.tap("Ward budget review")
        val code = app.backend.calls.meetings.values.single { it["title"].toString().contains("Ward budget review") }["code"].toString().trim('"')
        assertEquals(Screen.Meeting, app.router.screen)
        assertEquals(code, app.router.activeMeetingCode)
    }
}
