package com.telriRen.gov.np

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import backend.calls
import backend.chats
import backend.relayRtc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls and meetings: call history, the calendar, an incoming call that rings. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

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
        // Saved: the dialog (its field holds the title too) is gone and the row shows it.
        compose.waitUntil(10_000) { app.texts().let { "Ward budget review" in it && "[Ward budget review]" !in it } }
        app.tap("Ward budget review")
        val code = app.backend.calls.meetings.values.single { it["title"].toString().contains("Ward budget review") }["code"].toString().trim('"')
        assertEquals(Screen.Meeting, app.router.screen)
        assertEquals(code, app.router.activeMeetingCode)
    }

    /**
     * The app keeps one Realtime socket per process, and an earlier test's user may still hold it:
     * the stand-in drops every socket (as a server restart would), so the app connects as this user.
     */
    private fun dropSockets() {
        app.backend.chats.sockets.values.flatten().forEach { it.close(1001, "restart") }
        compose.waitUntil(10_000) { app.backend.chats.sockets.values.all { it.isEmpty() } }
        Thread.sleep(300)
    }

    /** The peer's phone rings this user: its offer frame, as its CallEngine sends it. */
    private fun ring(peer: String, me: String, callId: String) {
        compose.waitUntil(60_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        frame(peer, "rtc-offer", me, callId) {
            put("sdp", buildJsonObject { put("type", "offer"); put("sdp", "v=0") }); put("video", false)
        }
    }

    private fun vibrating(): Boolean {
        val v = (app.ctx.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager).defaultVibrator
        return org.robolectric.Shadows.shadowOf(v).isVibrating
    }

    @Test fun declineAnIncomingCall() {
        val (peer, _) = app.storeSession("+9779809000005")
        app.backend.users[peer] = buildJsonObject { put("user_id", peer); put("display_name", "Hari Thapa") }
        val (me, _) = app.storeSession("+9779809000004")
        dropSockets()
        app.start()
        ring(peer, me, "call-d1")
        app.waitFor("Incoming voice call")
        assertTrue(app.texts().contains("Hari Thapa"))
        assertTrue(vibrating())
        // The round call buttons carry their label as a description; the text below them is not the button.
        compose.onNodeWithContentDescription("Decline").performClick()
        compose.waitUntil(10_000) { app.backend.calls.calls["call-d1"]?.endedBy == me }
        assertEquals("declined", app.backend.calls.calls["call-d1"]!!.reason)
        assertTrue(!vibrating())
        compose.waitUntil(10_000) { app.router.screen == Screen.Home }
    }

    @Test fun aCallThatEndsWhileRingingStopsTheRing() {
        val (peer, _) = app.storeSession("+9779809000007")
        val (me, _) = app.storeSession("+9779809000006")
        dropSockets()
        app.start()
        ring(peer, me, "call-r1")
        app.waitFor("Incoming voice call")
        assertTrue(vibrating())
        frame(peer, "rtc-end", me, "call-r1") { put("reason", "hangup") }
        compose.waitUntil(10_000) { app.router.screen == Screen.Home }
        assertTrue(!vibrating())
    }

    @Test fun answerAnIncomingCall() {
        app.grantMedia()
        val (peer, _) = app.storeSession("+9779809000009")
        app.backend.users[peer] = buildJsonObject { put("user_id", peer); put("display_name", "Bina Shrestha") }
        val (me, _) = app.storeSession("+9779809000008")
        dropSockets()
        app.start()
        compose.waitUntil(60_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        val phone = PeerPhone(app, peer)
        try {
            phone.call(me, "call-a1")
            app.waitFor("Incoming voice call")
            compose.onNodeWithContentDescription("Answer").performClick()
            app.waitFor("Connected", 60_000)
            // Both phones show the same code, worked out from the two DTLS fingerprints.
            app.waitFor(phone.securityCode(), 30_000)
            phone.hangUp()
            compose.waitUntil(30_000) { app.router.screen == Screen.Home }
            assertTrue(app.backend.calls.calls["call-a1"]!!.answeredAt != null)
        } finally { phone.close() }
    }

    @Test fun declineFromTheNotification() {
        app.grantMedia()
        val (peer, _) = app.storeSession("+9779809000011")
        val (me, _) = app.storeSession("+9779809000010")
        dropSockets()
        app.start()
        ring(peer, me, "call-n1")
        app.waitFor("Incoming voice call")
        val notices = org.robolectric.Shadows.shadowOf(app.ctx.getSystemService(android.app.NotificationManager::class.java))
        notices.allNotifications.single().actions.single { it.title == "Decline" }.actionIntent.send()
        compose.waitForIdle()   // the broadcast is delivered on the main looper
        compose.waitUntil(10_000) { app.backend.calls.calls["call-n1"]?.endedBy == me }
        assertEquals("declined", app.backend.calls.calls["call-n1"]!!.reason)
        compose.waitUntil(10_000) { notices.allNotifications.isEmpty() }
        compose.waitUntil(10_000) { app.router.screen == Screen.Home }
    }

    @Test fun answerFromTheNotification() {
        app.grantMedia()
        val (peer, _) = app.storeSession("+9779809000013")
        app.backend.users[peer] = buildJsonObject { put("user_id", peer); put("display_name", "Gita Lama") }
        val (me, _) = app.storeSession("+9779809000012")
        dropSockets()
        app.start()
        compose.waitUntil(60_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        // The app is closed (its socket stays, as on a phone) when the call comes.
        app.scenario.close()
        val phone = PeerPhone(app, peer)
        try {
            phone.call(me, "call-n2")
            val notices = org.robolectric.Shadows.shadowOf(app.ctx.getSystemService(android.app.NotificationManager::class.java))
            // With no screen up, only the main looper runs the socket's listeners.
            compose.waitUntil(30_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); notices.allNotifications.isNotEmpty() }
            val answer = notices.allNotifications.single().actions.single { it.title == "Answer" }.actionIntent
            app.start(org.robolectric.Shadows.shadowOf(answer).savedIntent)
            app.waitFor("Incoming voice call")
            assertTrue(app.texts().contains("Gita Lama"))
            compose.onNodeWithContentDescription("Answer").performClick()
            app.waitFor("Connected", 60_000)
            app.waitFor(phone.securityCode(), 30_000)
        } finally { phone.close() }
    }
}
