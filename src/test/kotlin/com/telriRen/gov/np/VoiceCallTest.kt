package com.telriRen.gov.np

import backend.calls
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A voice call placed from a chat and ended by the other user. A class of its own: the app keeps one Realtime socket per process. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    private val phones = CopyOnWriteArrayList<PeerPhone>()

    @org.junit.After fun hangUpPhones() { phones.forEach { it.close() }; runCatching { app.scenario.close() } }

    @Test fun placeAVoiceCallThatThePeerEnds() {
        app.grantMedia()
        val (me, peer) = app.plainChat("+9779831000001", "+9779831000002", "Gita Basnet")
        val phone = PeerPhone(app, peer).also { phones += it }
        app.tapCallInChat("Gita Basnet", video = false)
        assertFalse(phone.awaitOffer().getJSONObject("payload").getBoolean("video"))
        phone.answer()
        app.waitFor("Connected", 60_000)
        // Both phones show the same code, worked out from the two DTLS fingerprints.
        app.waitFor(phone.securityCode(), 30_000)
        phone.hangUp()
        app.waitFor("Call ended", 30_000)
        compose.waitUntil(30_000) { app.router.screen == Screen.Chat }
        val call = app.backend.calls.calls.values.single { it.caller == me }
        assertEquals(peer, call.endedBy)
        assertEquals("hangup", call.reason)
    }
}
