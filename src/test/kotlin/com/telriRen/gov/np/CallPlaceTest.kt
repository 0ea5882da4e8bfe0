package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import backend.calls
import com.telriRen.gov.np.media.backdrop.Backdrop
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A call between two users, the other user's phone being [PeerPhone] (its own socket and its own
 * PeerConnection of the WebRTC loopback in stubs/webrtc-loopback). A class of its own: the app keeps
 * one Realtime socket per process, so it runs in a fresh one.
 */
@RunWith(RobolectricTestRunner::class)
class CallPlaceTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    private val phones = CopyOnWriteArrayList<PeerPhone>()

    /** The other phones leave with the test, as a restart of the stand-in would drop them. */
    @org.junit.After fun hangUpPhones() = phones.forEach { it.close() }

    @Test fun placeAVideoCallFromAChatAndEndIt() {
        app.grantMedia()
        val (me, peer) = app.plainChat("+9779821000003", "+9779821000004", "Maya Tamang")
        val phone = PeerPhone(app, peer).also { phones += it }
        app.tapCallInChat("Maya Tamang", video = true)
        assertTrue(phone.awaitOffer().getJSONObject("payload").getBoolean("video"))
        phone.answer()
        app.waitFor("Connected", 60_000)
        app.waitFor(phone.securityCode(), 30_000)
        // Pictures flow both ways: the peer gets this camera's frames.
        val seen = CountingSink().also { s -> compose.waitUntil(30_000) { phone.remoteVideo?.let { it.addSink(s); true } ?: false } }
        compose.waitUntil(30_000) { seen.frames > 0 }
        compose.onNodeWithContentDescription("End").performClick()
        compose.waitUntil(30_000) { phone.frame("rtc-end") != null }
        assertEquals("hangup", phone.frame("rtc-end")!!.getJSONObject("payload").getString("reason"))
        compose.waitUntil(30_000) { app.router.screen == Screen.Chat }
        assertEquals(me, app.backend.calls.calls.values.single { it.caller == me }.endedBy)
    }

    private class CountingSink : org.webrtc.VideoSink {
        @Volatile var frames = 0
        override fun onFrame(frame: org.webrtc.VideoFrame) { frames++ }
    }
}

/** Blurring what's behind the caller during a video call, in a process of its own (one Realtime socket per process). */
@RunWith(RobolectricTestRunner::class)
class CallBackdropTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    private val phones = CopyOnWriteArrayList<PeerPhone>()

    @org.junit.After fun hangUpPhones() { phones.forEach { it.close() }; runCatching { app.scenario.close() } }

    @Test fun blurTheBackgroundDuringAVideoCall() {
        app.grantMedia()
        val (_, peer) = app.plainChat("+9779821000005", "+9779821000006", "Sunita Gurung")
        val phone = PeerPhone(app, peer).also { phones += it }
        app.tapCallInChat("Sunita Gurung", video = true)
        phone.answer()
        app.waitFor("Connected", 60_000)
        compose.onNode(hasContentDescription("Backdrop") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Blur or replace what's behind you", 30_000)
        app.pickBackdrop("Blur")
        // The camera's processor reads the backdrop in force for each frame.
        assertEquals(Backdrop.BLUR_LIGHT, Backdrop.current.value)
    }
}

/** The peer turns its camera off during a video call, in a process of its own (one Realtime socket per process). */
@RunWith(RobolectricTestRunner::class)
class CallCameraOffTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    private val phones = CopyOnWriteArrayList<PeerPhone>()

    @org.junit.After fun hangUpPhones() { phones.forEach { it.close() }; runCatching { app.scenario.close() } }

    /** The video panes the call screen draws: the peer's picture and this camera's. */
    private fun panes(): Int {
        var n = 0
        fun walk(v: android.view.View) { if (v is org.webrtc.SurfaceViewRenderer) n++; (v as? android.view.ViewGroup)?.let { g -> repeat(g.childCount) { walk(g.getChildAt(it)) } } }
        app.scenario.onActivity { walk(it.window.decorView) }
        return n
    }

    @Test fun thePeersCameraTurnedOffLeavesItsNameNotAFrozenPicture() {
        app.grantMedia()
        val (_, peer) = app.plainChat("+9779821000007", "+9779821000008", "Kamala Bhatt")
        val phone = PeerPhone(app, peer).also { phones += it }
        app.tapCallInChat("Kamala Bhatt", video = true)
        phone.answer()
        app.waitFor("Connected", 60_000)
        compose.waitUntil(30_000) { panes() == 2 }
        phone.cameraOff()
        // No frame for more than a second and a half (the robolectric clock moves only when told).
        compose.waitUntil(30_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS); panes() == 1 }
        assertTrue(app.texts().contains("Kamala Bhatt"))
    }
}
