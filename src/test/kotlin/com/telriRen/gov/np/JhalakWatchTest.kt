package com.telriRen.gov.np

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.JhalakVideoRow
import backend.chats
import backend.jhalak
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jhalak video: watching a long video (playing it counts a view); liking and sharing it; blocking its owner; copying its link; Up next. The player must be used on the main thread; on a phone the
 * screen's effects resume there, while the test rule's default dispatcher resumes them on whatever
 * thread finished the network call. Here the effects run on a dispatcher this test drives from the
 * main thread.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class JhalakWatchTest {
    private val effects = StandardTestDispatcher()
    @get:Rule val compose = createEmptyComposeRule(effectContext = effects)
    private val app = App(compose, pressOnly = true)   // the rail's chips sit in a side scroll, whose scroll runs only in the waits

    /** Run the screen's pending effects (on this, the main thread) until [text] shows. */
    private fun waitFor(text: String, timeoutMs: Long = 30_000) =
        compose.waitUntil(timeoutMs) { effects.scheduler.runCurrent(); app.texts().any { text in it } }

    @Test fun watchPlaysTheVideoWithItsDescriptionAndFollowsTheCreator() {
        val id = app.published("u_jh_maya", "Maya Tamang", "Boudha evening kora", "Butter lamps around the stupa")
        app.openJhalak("+9779822000001", JRoute.Watch(id))
        waitFor("Boudha evening kora", 60_000)
        waitFor("Butter lamps around the stupa")
        app.tap("Follow")
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.texts().any { it == "Following" || it == "Requested" } }
    }

    @Test fun playingAVideoCountsAView() {
        val id = app.published("u_jh_bina", "Bina Rai", "Rara lake at dawn", "Still water")
        // A stream the player can play: one second of 8 kHz 8-bit mono PCM in a WAV.
        val pcm = ByteArray(8000) { 128.toByte() }
        app.backend.jhalak.media[id] = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(pcm.size).array() + pcm
        app.openJhalak("+9779822000014", JRoute.Watch(id))
        compose.waitUntil(60_000) { effects.scheduler.runCurrent(); compose.waitForIdle(); app.backend.jhalak.videos.getValue(id).views == 1L }
    }

    @Test fun aVideoThatWontPlaySaysSo() {
        val id = app.published("u_jh_dipa", "Dipa Thapa", "Tilicho trail", "Snow on the pass")
        app.backend.jhalak.media[id] = "not a stream".toByteArray()
        app.openJhalak("+9779822000015", JRoute.Watch(id))
        waitFor("Tilicho trail", 60_000)
        waitFor("Playback failed. Check your connection and try again.")
    }

    @Test fun copyTheVideosLink() {
        val id = app.published("u_jh_sabin", "Sabin Shrestha", "Patan Durbar Square", "Evening aarati")
        app.openJhalak("+9779822000008", JRoute.Watch(id))
        waitFor("Patan Durbar Square", 60_000)
        app.tap("Copy link")
        waitFor("Link copied")
        val clip = (app.ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip!!
        check(clip.getItemAt(0).text.toString().endsWith("/next/jhalak/v/$id")) { "the clipboard holds ${clip.getItemAt(0).text}" }
    }

    @Test fun likeUnlikeAndShareAVideo() {
        val id = app.published("u_jh_suraj", "Suraj Tamang", "Nagarkot sunrise", "Himalaya range")
        app.openJhalak("+9779871000001", JRoute.Watch(id))
        waitFor("Nagarkot sunrise", 60_000)
        val likes = app.backend.jhalak.videos.getValue(id).likes
        // The rail's first chip is the like count.
        compose.onAllNodes(hasText("0") and hasClickAction())[0].performClick()
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.router.userId in likes && "1" in app.texts() }
        compose.onAllNodes(hasText("1") and hasClickAction())[0].performClick()
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); likes.isEmpty() && "1" !in app.texts() }
        app.tap("Share")
        app.scenario.onActivity { a ->
            val sent = org.robolectric.Shadows.shadowOf(a).nextStartedActivity
            check(sent.action == android.content.Intent.ACTION_CHOOSER) { "started $sent" }
            check(sent.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.endsWith("/next/jhalak/v/$id")) { "shared ${sent.extras}" }
        }
    }

    @Test fun blockAVideosOwner() {
        val id = app.published("u_jh_scam", "Lucky Draw Nepal", "You won a bike", "Call now")
        val (me, _) = app.storeSession("+9779822000012")
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.Watch(id)); it.router.go(Screen.Jhalak) }
        waitFor("You won a bike", 60_000)
        app.tap("Block")
        waitFor("Block @u_jh_scam?")
        compose.onAllNodes(hasText("Block") and hasClickAction()).onLast().performClick()
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.backend.chats.blocked(me, "u_jh_scam") && app.texts().none { "You won a bike" in it } }
    }

    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")   // Up next sits below the player and the actions
    @Test fun upNextOpensTheCreatorsNextVideo() {
        val first = app.published("u_jh_anu", "Anu Gurung", "Ghandruk morning", "Annapurna south")
        val next = app.published("u_jh_anu", "Anu Gurung", "Tadapani forest", "Rhododendrons")
        app.openJhalak("+9779822000009", JRoute.Watch(first))
        waitFor("Ghandruk morning", 60_000)
        waitFor("Up next")
        app.tap("Tadapani forest")
        waitFor("Rhododendrons")
        check(JhalakNav.top == JRoute.Watch(next)) { "the watch screen shows ${JhalakNav.top}" }
    }
}

/** Reporting a video, in a process of its own: after its report sheet, the next tests in the process never got idle. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class JhalakReportTest {
    private val effects = StandardTestDispatcher()
    @get:Rule val compose = createEmptyComposeRule(effectContext = effects)
    private val app = App(compose, pressOnly = true)   // the rail's chips sit in a side scroll, whose scroll runs only in the waits

    private fun waitFor(text: String, timeoutMs: Long = 30_000) =
        compose.waitUntil(timeoutMs) { effects.scheduler.runCurrent(); app.texts().any { text in it } }

    @Test fun reportAVideo() {
        val id = app.published("u_jh_ram", "Ram Karki", "Free phones giveaway", "Send your PIN")
        app.openJhalak("+9779822000004", JRoute.Watch(id))
        waitFor("Free phones giveaway", 60_000)
        app.tap("Report")
        waitFor("Spam")
        app.tap("Spam")
        app.tap("Send report")
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.backend.chats.reports.any { it["id"] == JsonPrimitive(id) && it["reason"] == JsonPrimitive("spam") } }
    }
}

/** A Jhalak link tapped in a chat opens that video in Jhalak (a class of its own: the app keeps one Realtime socket per process). */
@RunWith(RobolectricTestRunner::class)
class JhalakLinkTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun aJhalakLinkOpenedFromAnotherAppOpensTheVideo() {
        val id = app.published("u_jh_tika", "Tika Pun", "Poon Hill sunrise", "Ghorepani")
        app.storeSession("+9779872000003")
        // The system hands a VIEW of the site's link to the app that claims it.
        val view = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(JhalakApi.shareUrl(id)))
            .addCategory(android.content.Intent.CATEGORY_BROWSABLE)
        val to = app.ctx.packageManager.resolveActivity(view, 0)?.activityInfo
        check(to?.name == MainActivity::class.java.name) { "the link resolves to $to" }
        app.start(view.setClassName(to!!.packageName, to.name))
        app.waitFor("Poon Hill sunrise", 30_000)
        check(JhalakNav.top == JRoute.Watch(id)) { "Jhalak shows ${JhalakNav.top}" }
    }

    @Test fun aJhalakLinkInAChatOpensTheVideo() {
        val id = app.published("u_jh_kumar", "Kumar Basnet", "Bungamati woodcarvers", "Old craft")
        val link = JhalakApi.shareUrl(id)
        app.plainChat("+9779822000010", "+9779822000011", "Sunita Karki", link)
        // A touch on the link's first line, as a wrapped message's centre can miss it.
        compose.onAllNodes(androidx.compose.ui.test.hasText(link), useUnmergedTree = true)[0]
            .performTouchInput { click(androidx.compose.ui.geometry.Offset(20f, 10f)) }
        app.waitFor("Bungamati woodcarvers", 30_000)
        check(JhalakNav.top == JRoute.Watch(id)) { "Jhalak shows ${JhalakNav.top}" }
    }
}

/** Pop out on a playing video: the host enters picture-in-picture and the watch screen shows only its player (a class of its own: JhalakPip lives for the process). */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class JhalakPipTest {
    private val effects = StandardTestDispatcher()
    @get:Rule val compose = createEmptyComposeRule(effectContext = effects)
    private val app = App(compose, pressOnly = true)

    @Test fun popOutAPlayingVideoShowsItInPictureInPicture() {
        val id = app.published("u_jh_kiran", "Kiran Lama", "Phewa boats", "Paddling at noon")
        val pcm = ByteArray(8000) { 128.toByte() }   // one second of 8 kHz 8-bit mono PCM in a WAV
        app.backend.jhalak.media[id] = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(pcm.size).array() + pcm
        app.openJhalak("+9779822000031", JRoute.Watch(id))
        compose.waitUntil(60_000) { effects.scheduler.runCurrent(); compose.waitForIdle(); app.backend.jhalak.videos.getValue(id).views == 1L }   // it plays
        app.tap("Pop out")
        // Robolectric's activity records the request; the system then tells the activity it is in PiP.
        app.scenario.onActivity { a -> check(a.isInPictureInPictureMode); a.onPictureInPictureModeChanged(true, a.resources.configuration) }
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.texts().none { "Phewa boats" in it } }
    }
}
