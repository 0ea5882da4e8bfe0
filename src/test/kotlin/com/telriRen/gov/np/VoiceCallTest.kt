package com.telriRen.gov.np

import backend.calls
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.performSemanticsAction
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

/** Turning the speaker on during a voice call, in a test process of its own (one Realtime socket per process). */
@RunWith(RobolectricTestRunner::class)
class VoiceCallSpeakerTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    private val phones = CopyOnWriteArrayList<PeerPhone>()

    @org.junit.After fun hangUpPhones() { phones.forEach { it.close() }; runCatching { app.scenario.close() } }

    @Test fun turnTheSpeakerOnDuringAVoiceCall() {
        app.grantMedia()
        val audio = app.ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        // Two devices of a phone: the builder gives each the id 0, a phone gives them ids of their own.
        fun device(type: Int) = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            val handle = org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(org.robolectric.util.ReflectionHelpers.getField<Any>(it, "mPort"), "handle")
            org.robolectric.util.ReflectionHelpers.setField(handle, "mId", type)
        }
        org.robolectric.Shadows.shadowOf(audio).setAvailableCommunicationDevices(listOf(
            device(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        val (_, peer) = app.plainChat("+9779831000003", "+9779831000004", "Ramesh Thapa")
        val phone = PeerPhone(app, peer).also { phones += it }
        app.tapCallInChat("Ramesh Thapa", video = false)
        phone.awaitOffer()
        phone.answer()
        app.waitFor("Connected", 60_000)
        assertEquals(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice?.type)
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Speaker") and androidx.compose.ui.test.hasClickAction())
            .performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        compose.waitUntil(10_000) { audio.communicationDevice?.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    }
}
