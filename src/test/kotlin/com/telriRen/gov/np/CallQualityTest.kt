package com.telriRen.gov.np

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import backend.calls
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.webrtc.Loopback

/**
 * A video call on a narrow link: the sender steps its quality down, a roll-up quality report goes up
 * while the call lasts and the call's end uploads the final one. A class of its own: the app keeps one Realtime socket per process.
 */
@RunWith(RobolectricTestRunner::class)
class CallQualityTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    private val phones = CopyOnWriteArrayList<PeerPhone>()

    @org.junit.After fun hangUpPhones() { phones.forEach { it.close() }; Loopback.reset(); runCatching { app.scenario.close() } }

    @Test fun theSenderStepsDownOnANarrowLinkAndTheEndUploadsTheReport() {
        app.grantMedia()
        // Half a megabit: well below the top grade's 2 Mbps cap.
        Loopback.linkBps = 500_000
        val (me, peer) = app.plainChat("+9779831000003", "+9779831000004", "Ramesh Karki")
        val phone = PeerPhone(app, peer).also { phones += it }
        app.tapCallInChat("Ramesh Karki", video = true)
        phone.answer()
        app.waitFor("Connected", 60_000)
        // After the warm-up the ladder steps down: the peer gets smaller pictures than the camera's 1280 wide.
        val seen = WidthSink().also { s -> compose.waitUntil(30_000) { phone.remoteVideo?.let { it.addSink(s); true } ?: false } }
        runClock(90_000) { seen.width in 1 until 1280 }
        // Every 15 stats ticks (30 s) a roll-up report goes up while the call lasts.
        runClock(90_000) { app.backend.calls.quality.any { it["final"]?.jsonPrimitive?.boolean == false } }
        compose.onNodeWithContentDescription("End").performClick()
        compose.waitUntil(30_000) { app.backend.calls.quality.any { it["final"]?.jsonPrimitive?.boolean == true } }
        val report = app.backend.calls.quality.single { it["final"]?.jsonPrimitive?.boolean == true }
        assertEquals(me, report["user_id"]!!.jsonPrimitive.content)
        assertEquals("caller", report["role"]!!.jsonPrimitive.content)
        assertEquals(app.backend.calls.calls.values.single { it.caller == me }.callId, report["call_id"]!!.jsonPrimitive.content)
        assertTrue(report["steps_down"]!!.jsonPrimitive.int >= 1)
        assertTrue(report["level"]!!.jsonPrimitive.int >= 1)
        // The link's round trip and loss go up under their own keys, next to the frame rates.
        assertTrue(report.keys.containsAll(listOf("rtt_ms", "loss_pct", "sent_fps")))
    }

    /**
     * The engine's stats loop waits on the main looper, whose clock stands still under Robolectric
     * unless moved: move it on a fifth of a second at a time until [done].
     */
    private fun runClock(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not reached after $timeoutMs ms; the stand-in holds ${app.backend.calls.quality}")
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private class WidthSink : org.webrtc.VideoSink {
        @Volatile var width = 0
        override fun onFrame(frame: org.webrtc.VideoFrame) { width = frame.getRotatedWidth() }
    }
}
