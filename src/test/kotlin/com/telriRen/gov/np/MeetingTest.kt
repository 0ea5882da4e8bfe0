package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import backend.calls
import com.telriRen.gov.np.media.backdrop.Backdrop
import com.telriRen.gov.np.meet.MeetingKeyStore
import io.livekit.android.LiveKit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** Signs in as [phone] and schedules [title] from the calendar; returns my user id and the meeting's code. */
    private fun schedule(phone: String, title: String): Pair<String, String> {
        val (me, _) = app.storeSession(phone)
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Calendar) }
        app.waitFor("No meetings yet", 20_000)
        app.tap("Schedule")
        app.type("Title", title)
        app.tap("Save")
        compose.waitUntil(20_000) { app.texts().let { title in it && "[$title]" !in it } }
        return me to app.backend.calls.meetings.values.single { it["title"].toString().contains(title) }["code"].toString().trim('"')
    }

    @Test fun theOrganiserStartsAnEncryptedMeeting() {
        FakeAndroidKeyStore.install()   // the meeting key is kept in encrypted preferences
        val (me, code) = schedule("+9779812000010", "Ward security briefing")
        app.tap("Start")
        // The encrypted pane joins the meeting's room through the server.
        compose.waitUntil(30_000) { app.backend.calls.joins.contains(code to me) }
        assertEquals(Screen.Meeting, app.router.screen)
        app.waitFor("Meeting $code", 20_000)
    }

    @Test fun openAMeetingInTheWebPane() {
        val (_, code) = schedule("+9779812000011", "Tole cleanup planning")
        app.tap("Tole cleanup planning")
        compose.waitUntil(20_000) { app.router.screen == Screen.Meeting }
        var url: String? = null
        var page: android.webkit.WebView? = null
        compose.waitUntil(20_000) {
            app.scenario.onActivity { a ->
                fun find(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
                    ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
                page = find(a.window.decorView)
                url = page?.let { org.robolectric.Shadows.shadowOf(it).lastLoadedUrl }
            }
            url != null
        }
        assertEquals("https://meetapp.example/appv1/?web=1#/meeting/$code", url)
        // Leaving the meeting destroys its page, so its camera and microphone stop with it.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        compose.waitForIdle()
        assertTrue(org.robolectric.Shadows.shadowOf(page!!).wasDestroyCalled())
    }
}

/** An invitee taps an encrypted meeting's invite link in a chat: the meeting is joined with the key the link carries. */
@RunWith(RobolectricTestRunner::class)
class MeetingInviteTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun joinAnEncryptedMeetingFromItsInviteLink() {
        val code = "ink-vite-abc"
        app.backend.calls.meetings[code] = buildJsonObject { put("code", code); put("title", "Ward budget") }
        val link = "https://browserhost.example/meeting/$code#k=${MeetingKeyStore.generate()}"
        val (me, _) = app.plainChat("+9779812000020", "+9779812000021", "Gita Rai", link)
        // A touch on the link's first line: the centre of the wrapped message missed the link.
        compose.onAllNodes(hasText(link), useUnmergedTree = true)[0].performTouchInput { click(Offset(20f, 10f)) }
        app.waitFor("End-to-end encrypted", 30_000)
        assertTrue(app.backend.calls.joins.contains(code to me))
        // Someone in the room without end-to-end encryption: their camera is refused.
        val plain = LiveKit.create(app.ctx)
        runBlocking { plain.connect(app.backend.url.replace("http", "ws") + "/rtc", "$code:u_plain:1"); plain.localParticipant.setCameraEnabled(true) }
        app.waitFor("Media hidden")
        app.tap("Mute")
        app.waitFor("Unmute")
        app.tap("Camera off")
        app.waitFor("Camera on")
        app.tap("Leave")
        compose.waitUntil(30_000) { app.router.screen == Screen.Home }
        plain.disconnect()
    }
}

/** Blurring what's behind the user in an encrypted meeting, in a process of its own (the LiveKit room it opens). */
@RunWith(RobolectricTestRunner::class)
class MeetingBackdropTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun blurOrReplaceTheBackgroundInAnEncryptedMeeting() {
        FakeAndroidKeyStore.install()   // the meeting key is kept in encrypted preferences
        val code = "bak-drop-abc"
        app.backend.calls.meetings[code] = buildJsonObject { put("code", code); put("title", "Ward planning") }
        app.storeSession("+9779812000030")
        app.start { MeetingKeyStore.put(it, code, MeetingKeyStore.generate()) }
        app.scenario.onActivity { it.router.openMeeting(code) }
        app.waitFor("End-to-end encrypted", 30_000)
        app.tap("Backdrop")
        app.waitFor("Blur or replace what's behind you", 30_000)
        app.pickBackdrop("Blur")
        // The published camera's processor reads the backdrop in force for each frame.
        assertEquals(Backdrop.BLUR_LIGHT, Backdrop.current.value)
        app.pickBackdrop(Backdrop.IMAGES[0].label)
        assertEquals(Backdrop.IMAGES[0], Backdrop.current.value)
        app.pickBackdrop("Add photo")
        app.pickPhoto("wall.jpg")
        compose.waitUntil(30_000) { Backdrop.current.value == Backdrop.CUSTOM }
        app.pickBackdrop("Off")
        assertEquals(Backdrop.OFF, Backdrop.current.value)
    }
}
