package com.telriRen.gov.np

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performClick
import backend.ChatState
import backend.PeopleState
import backend.chats
import backend.nc2
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.telriRen.gov.np.core.Presence
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.ChatWire
import com.telriRen.gov.np.ui.effects.SendFx
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.robolectric.Shadows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chats: two users on the stand-in; one signed in on the phone, the other acting through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    private fun dump(text: String) {
        try { app.waitFor(text) } catch (e: Throwable) { println("SCREEN for '$text': " + app.texts()); println("ROUTER " + app.router.screen + " " + app.router.activeChatId); throw e }
    }

    @Test fun openAChatAndLoadItsHistory() {
        val (me, peer) = app.twoUsers("+9779802000001", "+9779802000002", "Bishnu Thapa")
        app.message(peer, me, "Are the land records ready?")
        app.start()
        app.scenario.onActivity { it.router.openChat(peer) }
        dump("Bishnu Thapa")
        dump("Are the land records ready?")
    }

    @Test fun theFilterPillsSortTheChatList() {
        app.twoUsers("+9779802000003", "+9779802000004", "Sunita Gurung")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        // Whether the chat list holds a row with [text] (scrolled to, as the list is lazy).
        val listed = { text: String -> runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
        val digiBot = "Log spending, income and reminders"
        compose.waitUntil(30_000) { listed("Sunita Gurung") && listed(digiBot) }
        app.tap("Bots")
        compose.waitUntil(10_000) { !listed("Sunita Gurung") && listed(digiBot) }
        app.tap("Direct")
        compose.waitUntil(10_000) { listed("Sunita Gurung") && !listed(digiBot) }
    }
}

/** Blocking from the chat details, in a test process of its own (the app's singletons start clean). */
@RunWith(RobolectricTestRunner::class)
class ChatBlockTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun blockThePersonFromTheChatDetails() {
        val (me, peer) = app.twoUsers("+9779802000009", "+9779802000010", "Ramesh Karki")
        app.message(peer, me, "Buy my lottery tickets")
        app.start()
        app.scenario.onActivity { it.router.openChat(peer) }
        app.waitFor("Buy my lottery tickets")
        app.tap("Ramesh Karki")
        app.waitFor("Search in conversation")
        app.tap("Block")
        app.waitFor("Block Ramesh Karki?")
        val confirm = compose.onAllNodes(hasText("Block"), useUnmergedTree = true)
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        compose.waitUntil(10_000) { app.backend.chats.blocked(me, peer) }
    }
}

/** Sending and receiving in a thread, in a test process of its own (one socket, one secure-messaging state). */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun sendAMessageAndReceiveOneLive() {
        val (me, peer) = app.plainChat("+97798110000001", "+97798110000002", "Sita Gurung")
        app.waitFor("Message", 30_000)
        app.type("", "Namaste from the office")
        app.tapAction("Send")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer && it.body == "Namaste from the office" } }
        app.message(peer, me, "Namaste! See you at noon")
        app.waitFor("See you at noon", 30_000)
    }
}

/** Replying to a message, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatReplyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun replyToAMessage() {
        val (me, peer) = app.plainChat("+97798110000003", "+97798110000004", "Maya Shrestha", "Is the permit approved?")
        app.longPress("Is the permit approved?")
        app.tap("Reply")
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Cancel reply")).fetchSemanticsNodes().isNotEmpty() }
        app.type("", "Yes, collect it tomorrow")
        app.tapAction("Send")
        // The reply carries the message it quotes; the thread shows that message again above it.
        val quoted = app.backend.chats.messages.first { it.body == "Is the permit approved?" }.id
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer && it.body == ChatWire.wrapReply(quoted, "Yes, collect it tomorrow") } }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Is the permit approved?"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
    }
}

/** Reacting and taking the reaction back, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatReactTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun reactToAMessageAndTakeItBack() {
        val (me, peer) = app.plainChat("+97798110000005", "+97798110000006", "Hari Adhikari", "The permit is approved")
        compose.onAllNodes(hasText("The permit is approved"), useUnmergedTree = true)[0].performTouchInput { doubleClick() }
        compose.waitUntil(30_000) { app.backend.chats.reactions.any { it.from == me } }
        compose.onAllNodes(hasText("The permit is approved"), useUnmergedTree = true)[0].performTouchInput { doubleClick() }
        compose.waitUntil(30_000) { app.backend.chats.reactions.none { it.from == me } }
    }
}

/** Accepting a message request, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatRequestAcceptTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun acceptAMessageRequest() {
        val (me, peer) = app.twoUsers("+97798110000007", "+97798110000008", "Gita Magar", connect = false)
        app.message(peer, me, "Hello, is this the ward office?")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Message requests", 30_000)
        app.tap("Message requests")
        app.waitFor("Gita Magar", 30_000)
        app.tap("Accept")
        compose.waitUntil(30_000) { app.backend.chats.acceptedRequests[me]?.contains(peer) == true }
    }
}

/** Deleting a message request, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatRequestDeleteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun deleteAMessageRequest() {
        val (me, peer) = app.twoUsers("+97798110000009", "+97798110000010", "Ram Bahadur", connect = false)
        app.message(peer, me, "Cheap loans, call now")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Message requests", 30_000)
        app.tap("Message requests")
        app.waitFor("Ram Bahadur", 30_000)
        app.tap("Delete")
        compose.waitUntil(30_000) { app.backend.chats.deletedThreads[me]?.contains(peer) == true }
    }
}

/** Muting a thread from its details, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatMuteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun muteAThreadForEightHours() {
        val (me, peer) = app.plainChat("+97798110000011", "+97798110000012", "Kamala Rai", "Meeting moved to Friday")
        app.tap("Kamala Rai")
        app.waitFor("Search in conversation", 30_000)
        app.tap("8h")
        compose.waitUntil(30_000) {
            app.backend.chats.threadSettings[me to peer]?.get("mute")?.jsonObject?.get("muted")?.jsonPrimitive?.booleanOrNull == true
        }
    }
}

/** Searching in a thread, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatSearchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun searchJumpsToTheLatestMatch() {
        val (me, peer) = app.plainChat("+97798110000019", "+97798110000020", "Gita Basnet", "The permit is filed")
        app.message(peer, me, "Office opens at ten")
        app.message(peer, me, "Collect the permit tomorrow")
        app.waitFor("Collect the permit tomorrow", 30_000)
        app.tap("Gita Basnet")
        app.waitFor("Search in conversation", 30_000)
        app.tap("Search in conversation")
        app.waitFor("Search in chat", 30_000)
        app.type("0", "permit")
        app.waitFor("2/2", 30_000)
    }
}

/** The count of new messages below, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatUnreadBelowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    private fun swipe(up: Boolean) {
        repeat(6) { compose.onAllNodes(hasScrollToIndexAction())[0].performTouchInput { if (up) swipeUp() else swipeDown() } }
        compose.waitForIdle()
    }
    private fun jumpShows() = compose.onAllNodes(hasContentDescription("Jump to latest")).fetchSemanticsNodes().isNotEmpty()
    /** The jump button's count, below the header (whose bell has a count of its own). */
    private fun badgeShows(): Boolean {
        val header = compose.onAllNodes(hasText("Anita Magar"), useUnmergedTree = true).fetchSemanticsNodes().minOf { it.boundsInRoot.bottom }
        return compose.onAllNodes(hasText("1"), useUnmergedTree = true).fetchSemanticsNodes().any { it.boundsInRoot.top > header }
    }

    @Test fun readingToTheBottomClearsTheCount() {
        val (me, peer) = app.plainChat("+97798110000021", "+97798110000022", "Anita Magar", "Line 0")
        (1..24).forEach { app.message(peer, me, "Line $it") }
        app.waitFor("Line 24", 30_000)
        swipe(up = false)
        compose.waitUntil(10_000) { jumpShows() }
        app.message(peer, me, "One more line")
        compose.waitUntil(30_000) { badgeShows() }
        swipe(up = true)
        compose.waitUntil(10_000) { !jumpShows() }
        swipe(up = false)
        compose.waitUntil(10_000) { jumpShows() }
        assertFalse(badgeShows())
    }
}

/** A greeting's bubble effect, in a test process of its own (drawn, so with native graphics). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ChatGreetingEffectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun goodMorningGetsItsSunrise() {
        app.plainChat("+97798110000023", "+97798110000024", "Suman Rai", "Good morning, the office opens at ten")
        compose.waitForIdle()
        val r = compose.onAllNodes(hasText("Good morning, the office opens at ten"), useUnmergedTree = true)[0].fetchSemanticsNode().boundsInWindow
        var warm = 0; var all = 0
        val bmp = app.screenBitmap()
        for (x in r.left.toInt() until r.right.toInt()) for (y in r.top.toInt() until r.bottom.toInt()) {
            val c = bmp.getPixel(x, y); all++
            if (android.graphics.Color.red(c) > 190 && android.graphics.Color.red(c) - android.graphics.Color.blue(c) > 64) warm++
        }
        // The bubble sits on the rising-sun sky: mostly warm orange behind the text.
        assertTrue("warm pixels $warm of $all", warm * 3 > all)
    }
}

/** A birthday greeting's sticker, in a test process of its own (one socket per process; drawn, so with native graphics). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ChatBirthdayEffectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun happyBirthdayGetsItsBalloons() {
        app.plainChat("+97798110000025", "+97798110000026", "Gita Lama", "Happy birthday, Didi!")
        compose.waitForIdle()
        // The birthday sticker's balloons rise in the bubble, in their own colours.
        val balloons = setOf(0xFFE3654F, 0xFFF0B04E, 0xFF62B46B, 0xFF5E8BE0, 0xFFB665D5, 0xFFE889A8).map { it.toInt() }
        val bmp = app.screenBitmap()
        assertTrue((0 until bmp.width step 2).sumOf { x -> (0 until bmp.height step 2).count { y -> bmp.getPixel(x, y) in balloons } } > 20)
    }
}

/** Attachments sent as vault envelopes, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceEnvelopeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun aVoiceNoteShowsAsOneToPlay() {
        val (me, peer) = app.plainChat("+97798110000025", "+97798110000026", "Ram Bahadur", "Listen to this")
        app.message(peer, me, """{"kind":"vault","attach_kind":"voice","file_id":"v1","duration_ms":4000}""")
        app.message(peer, me, """{"kind":"vault","attach_kind":"sticker","file_id":"s1"}""")
        app.waitFor("Voice note", 30_000)
        app.waitFor("Unsupported message", 30_000)
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Play")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(app.texts().any { "attach_kind" in it })
    }
}

/** Message info of a sent message, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatInfoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun seeTheInfoOfASentMessage() {
        val (me, peer) = app.plainChat("+97798110000015", "+97798110000016", "Sarita Lama")
        compose.waitUntil(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.type("", "The form is attached")
        app.tapAction("Send")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer } }
        app.longPress("The form is attached")
        app.tap("Info")
        app.waitFor("Message info", 30_000)
        app.waitFor("Status: ", 30_000)
    }
}

/** Restricting the person from the chat details, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatRestrictTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun restrictThePersonFromTheChatDetails() {
        val (me, peer) = app.plainChat("+97798110000017", "+97798110000018", "Dipak Khadka", "Send me your OTP")
        app.tap("Dipak Khadka")
        app.waitFor("Search in conversation", 30_000)
        app.tap("Restrict")
        app.waitFor("Restrict Dipak Khadka", 30_000)
        val confirm = compose.onAllNodes(hasText("Restrict"), useUnmergedTree = true)
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        compose.waitUntil(30_000) { app.backend.chats.restricts[me]?.containsKey(peer) == true }
    }
}

/** Lifting a restriction from the strip above the composer, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatUnrestrictTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun unrestrictThePersonFromTheThread() {
        val (me, peer) = app.twoUsers("+97798110000041", "+97798110000042", "Nabin Poudel")
        app.backend.chats.restricts.getOrPut(me) { ConcurrentHashMap() }[peer] = System.currentTimeMillis()
        app.message(peer, me, "Please reply to my offer")
        app.start()
        app.scenario.onActivity { it.router.openChat(peer) }
        app.waitFor("Please reply to my offer", 30_000)
        app.tap("Unrestrict")
        app.waitFor("Unrestrict Nabin Poudel?", 30_000)
        val confirm = compose.onAllNodes(hasText("Unrestrict"), useUnmergedTree = true)
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        compose.waitUntil(30_000) { app.backend.chats.restricts[me]?.containsKey(peer) != true }
    }
}

/** Hiding a message on this phone, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatHideTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun hideAMessageForMe() {
        val (me, peer) = app.plainChat("+97798110000043", "+97798110000044", "Rita Basnet", "Forward this to everyone")
        app.message(peer, me, "See you at the office")
        app.waitFor("See you at the office", 30_000)
        app.longPress("Forward this to everyone")
        app.tap("Hide for me")
        compose.waitUntil(30_000) { app.texts().none { "Forward this to everyone" in it } }
        // Hidden on this phone only: it stays hidden when the chat opens again, and the server keeps it.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.scenario.onActivity { it.router.openChat(peer) }
        app.waitFor("See you at the office", 30_000)
        assertTrue(app.texts().none { "Forward this to everyone" in it })
        assertTrue(app.backend.chats.messages.any { it.from == peer && it.to == me && it.body == "Forward this to everyone" })
    }
}

/** The chats home's search box opens the web search, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatHomeSearchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun searchTheWebFromTheChatsHome() {
        app.storeSession("+97798110000045")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Search DigiNepal and the web", 30_000)
        app.type("", "kathmandu weather")
        compose.onAllNodes(hasContentDescription("Search"))[0].performClick()
        compose.waitUntil(30_000) { app.router.screen == Screen.WebPane }
        assertEquals("https://search.example/search?q=kathmandu+weather", app.router.activeWebPaneUrl)
    }
}

/** Sending with an effect, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatEffectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun sendAMessageWithAnEffect() {
        val (me, peer) = app.plainChat("+9779856000012", "+9779856000013", "Suman Rai")
        compose.waitUntil(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.type("", "Exam results are out")
        compose.onAllNodes(SemanticsMatcher("long click Send with effect") { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Send with effect" })[0]
            .performSemanticsAction(SemanticsActions.OnLongClick)
        app.waitFor("Send with effect", 30_000)
        app.tap("Slam")
        compose.waitUntil(30_000) {
            app.backend.chats.messages.any { it.from == me && it.to == peer && ChatWire.decodeEffects(it.body).let { e -> e.text == "Exam results are out" && e.bubble == SendFx.Slam.wire } }
        }
    }
}

/** Starting a new chat from user search, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatNewTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun findSomeoneAndStartAChat() {
        val (me, peer) = app.twoUsers("+9779856000014", "+9779856000015", "Prakash Thapa")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.NewChat) }
        app.waitFor("Search people", 60_000)
        app.type("", "Prakash")
        app.waitFor("Prakash Thapa", 30_000)
        app.tap("Prakash Thapa")
        compose.waitUntil(30_000) { app.router.screen == Screen.Chat && app.router.activeChatId == peer }
    }
}

/** The composer's attach sheet: taking a photo asks the camera for it, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatAttachTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun attachSheetTakesAPhoto() {
        app.plainChat("+9779856000016", "+9779856000017", "Nirmala Joshi")
        app.openAttachSheet("Take a photo")
        app.tap("Take a photo")
        app.scenario.onActivity { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Shadows.shadowOf(it).nextStartedActivityForResult.intent.action) }
    }
}

/** A voice note from the attach sheet: recorded, uploaded to the vault and sent to the other party, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [ChatVoiceNoteTest.ClipRecorder::class])
class ChatVoiceNoteTest {
    /** The emulated recorder writes nothing; this one leaves [CLIP] in the file when it stops. */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder::class)
    class ClipRecorder : org.robolectric.shadows.ShadowMediaRecorder() {
        @org.robolectric.annotation.Implementation override fun stop() { super.stop(); java.io.File(outputPath).writeBytes(CLIP) }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun recordAndSendAVoiceNote() {
        Shadows.shadowOf(app.ctx as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val (me, peer) = app.plainChat("+9779856000018", "+9779856000019", "Bishnu Rai")
        app.openAttachSheet("Voice note")
        app.tap("Voice note")
        compose.onAllNodes(hasContentDescription("Record"))[0].performClick()
        compose.onAllNodes(hasContentDescription("Stop"))[0].performClick()
        app.tap("Send")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer && "\"attach_kind\":\"voice\"" in it.body } }
        val sent = org.json.JSONObject(app.backend.chats.messages.last { it.from == me && it.to == peer }.body)
        val token = UUID.randomUUID().toString().also { app.backend.sessions[it] = peer }
        val got = OkHttpClient().newCall(Request.Builder().url(app.backend.url + "/v1/vault/" + sent.getString("file_id") + "/download")
            .header("Authorization", "Bearer $token").build()).execute().use { it.body!!.bytes() }
        assertEquals(CLIP.toList(), got.toList())
    }
}

/** Giving the other person a nickname from the chat details, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatNicknameTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun setANicknameForTheOtherPerson() {
        val (me, peer) = app.plainChat("+9779856000030", "+9779856000031", "Anita Gurung", "Call me tomorrow")
        app.tap("Anita Gurung")
        app.waitFor("Nicknames", 30_000)
        compose.onAllNodes(hasText("Anita Gurung"), useUnmergedTree = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        app.waitFor("Nickname for Anita Gurung", 30_000)
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("Didi")
        app.tap("Save")
        compose.waitUntil(30_000) { "\"Didi\"" in app.backend.chats.threadSettings[me to peer]?.get("nicknames").toString() }
        app.tap("Done")
        app.waitFor("Didi", 30_000)
    }
}

/** Choosing the chat's quick reaction in the chat details and sending it, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatQuickReactionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun setTheChatsQuickReactionAndSendIt() {
        val (me, peer) = app.plainChat("+9779856000032", "+9779856000033", "Pramila Tamang", "Good morning")
        app.tap("Pramila Tamang")
        app.waitFor("Quick reaction", 30_000)
        app.tap("Like")
        compose.waitUntil(30_000) { app.backend.chats.threadSettings[me to peer]?.get("quick_reaction")?.jsonPrimitive?.content == "👍" }
        // The composer's quick reaction button sends it, once the chat has the new choice.
        compose.waitUntil(30_000) { ChatSafety.metaFor(peer)?.quickReaction == "👍" }
        app.back()
        app.tapAction("Send quick reaction")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer && it.body == "👍" } }
    }
}

/** Reporting the person from the chat details, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun reportThePersonFromTheChatDetails() {
        val (me, peer) = app.plainChat("+9779856000034", "+9779856000035", "Bikash Shah", "Send me money now")
        app.tap("Bikash Shah")
        app.waitFor("Search in conversation", 30_000)
        app.tap("Report")
        app.waitFor("Why are you reporting", 30_000)
        app.tap("Scam or fraud")
        app.tap("Send report")
        compose.waitUntil(30_000) {
            app.backend.chats.reports.any { r -> listOf("reporter" to me, "user_id" to peer, "reason" to "scam").all { (k, v) -> r[k]?.jsonPrimitive?.content == v } }
        }
    }
}

/** Copying a message to the clipboard, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatCopyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun copyAMessage() {
        app.plainChat("+9779856000036", "+9779856000037", "Laxmi Pandey", "Account number 0123456789")
        app.longPress("Account number 0123456789")
        app.tap("Copy")
        app.scenario.onActivity {
            assertEquals("Account number 0123456789", it.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString())
        }
        app.waitFor("Copied")
    }
}

/** Reporting a message from its menu, which hides it, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatReportMessageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun reportAMessageAndItIsHidden() {
        val (me, _) = app.plainChat("+9779856000038", "+9779856000039", "Rajan Yadav", "You won a prize, send your PIN")
        app.longPress("You won a prize, send your PIN")
        // The menu's last entry sits below the fold of the test's small screen: its action is invoked as a screen reader would.
        compose.onNode(hasText("Report") and androidx.compose.ui.test.hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Spam", 30_000)
        app.tap("Spam")
        app.tap("Send report")
        val id = app.backend.chats.messages.first { it.body == "You won a prize, send your PIN" }.id
        compose.waitUntil(30_000) {
            app.backend.chats.reports.any { r -> listOf("reporter" to me, "kind" to "chat_message", "id" to id, "reason" to "spam").all { (k, v) -> r[k]?.jsonPrimitive?.content == v } }
        }
        compose.waitUntil(30_000) { app.texts().none { "You won a prize" in it } }
    }
}

/** Choosing the chat's theme in the chat details, which recolours the chat and the other party's phone is sent too, in a test process of its own (drawn, so with native graphics). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ChatThemeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun pickAThemeForTheChatAndTheOtherPersonGetsIt() {
        val (_, peer) = app.plainChat("+9779856000060", "+9779856000061", "Sarita Rai", "Nice photo")
        val got = CopyOnWriteArrayList<String>()
        app.peerSocket(peer, got)
        app.tap("Sarita Rai")
        app.waitFor("Theme", 30_000)
        app.tap("Theme")
        app.waitFor("Himalaya", 30_000)
        app.tap("Himalaya")
        app.tap("Save")
        compose.waitUntil(30_000) { got.any { "\"thread-meta\"" in it && "\"himalaya\"" in it } }
        // The chat is drawn in the theme's colours: much of the screen is Himalaya's light background.
        compose.waitUntil(30_000) { app.screenBitmap().let { b -> (0 until b.height step 8).count { y -> b.getPixel(b.width / 2, y) == 0xFFEEF4FB.toInt() } * 3 > b.height / 8 } }
        // Opened again, the picker shows the chat's theme chosen.
        app.tap("Theme")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Himalaya") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }
}

/** The other person typing shows in the chat, typing here tells them, and a blank draft sends nothing; in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatTypingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun typingShowsBothWaysAndABlankDraftSendsNothing() {
        val (me, peer) = app.plainChat("+9779856000070", "+9779856000071", "Sabina Thapa")
        val got = CopyOnWriteArrayList<String>()
        app.peerSocket(peer, got).send("""{"type":"typing","to":"$me"}""")
        app.waitFor("typing…", 30_000)
        // With a blank draft the round button records instead of sending.
        app.type("", "   ")
        app.tapAction("Record voice note")
        app.type("", "Hello")
        compose.waitUntil(30_000) { got.any { "\"typing\"" in it && me in it } }
        app.tapAction("Send")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me } }
        assertEquals(listOf("Hello"), app.backend.chats.messages.filter { it.from == me }.map { it.body })
    }
}

/** A nudge from a contact shows on the phone, and one to someone no longer connected shows the refusal; in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatNudgeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun aNudgeShowsAndARefusedOneSaysSo() {
        // Gita asked to connect, and the phone accepts in People: then she can nudge.
        FakeAndroidKeyStore.install()
        app.backend.nc2.served = false
        val (me, peer) = app.twoUsers("+9779856000074", "+9779856000075", "Gita Rai", connect = false)
        PeopleState.requests[peer to me] = System.currentTimeMillis()
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Requests) }
        app.waitFor("Gita Rai", 30_000)
        app.tap("Accept")
        compose.waitUntil(30_000) { (peer to me) in PeopleState.follows && app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        app.scenario.onActivity { it.router.openChat(peer) }
        app.waitFor("Message", 30_000)
        app.peerSocket(peer, CopyOnWriteArrayList()).send("""{"type":"nudge","to":"$me"}""")
        app.waitFor("Gita Rai nudged you", 30_000)
        // They stop following each other; the wave button's nudge is refused.
        PeopleState.follows.remove(peer to me)
        compose.onNode(hasContentDescription("Nudge")).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("You can message Gita Rai once", 30_000)
    }
}

/** A cheering message plays its full-screen effect over the chat, in a test process of its own (drawn, so with native graphics). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ChatScreenEffectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    private val confetti = setOf(0xFFF7B733, 0xFF5E8BE0, 0xFFB665D5, 0xFFFF8A5B).map { it.toInt() }
    private fun confettiPixels() = app.screenBitmap().let { b -> (0 until b.width step 2).sumOf { x -> (0 until b.height step 2).count { y -> b.getPixel(x, y) in confetti } } }

    @Test fun congratulationsRainsConfetti() {
        val (me, peer) = app.plainChat("+9779856000072", "+9779856000073", "Bimala Karki")
        assertEquals(0, confettiPixels())
        // The burst lasts about three seconds: the clock is stepped by hand to see it in flight.
        // Messages there 1.8 s after the chat opened play no effect; this one comes later.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(2_000)
        app.message(peer, me, "Congratulations on passing the exam")
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); compose.waitForIdle(); confettiPixels() > 50 }
    }
}

internal val CLIP = ByteArray(4000) { (it % 251).toByte() }

/** Two connected users on a server without secure messaging (chats go plain over the socket); [phone] opens the chat with the other. */
internal fun App.plainChat(phone: String, other: String, otherName: String, first: String? = null): Pair<String, String> {
    FakeAndroidKeyStore.install()
    backend.nc2.served = false
    val users = twoUsers(phone, other, otherName)
    first?.let { message(users.second, users.first, it) }
    start()
    compose.waitUntil(30_000) { backend.chats.sockets[users.first].orEmpty().isNotEmpty() }
    scenario.onActivity { it.router.openChat(users.second) }
    waitFor(otherName, 30_000)
    first?.let { waitFor(it, 30_000) }
    return users
}

/** What the activity's window draws now. */
internal fun App.screenBitmap(): android.graphics.Bitmap {
    lateinit var bmp: android.graphics.Bitmap
    scenario.onActivity { a ->
        val v = a.window.decorView
        bmp = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
    }
    return bmp
}

/** Signing out closes the first account's socket and signing in opens the next account's (a class of its own: one Realtime socket per process). */
@RunWith(RobolectricTestRunner::class)
class ChatsSignOutTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun afterSignOutOnlyTheNextAccountsMessagesReachThePhone() {
        val (first, _) = app.storeSession("+9779846000311")
        app.start()
        compose.waitUntil(60_000) { app.backend.chats.sockets[first].orEmpty().isNotEmpty() }
        val got = java.util.concurrent.CopyOnWriteArrayList<String>()
        com.telriRen.gov.np.core.Realtime.onMessage { got += it.body }
        app.scenario.onActivity { it.router.clearSession() }
        app.tap("Sign in with DTLAuth")
        compose.mainClock.advanceTimeBy(300)       // the screen's autofocus
        app.type("", "9846000312")
        app.tap("Send code")
        compose.waitUntil(60_000) { app.backend.otpCodes.containsKey("+9779846000312") }
        app.waitFor("Enter verification code")
        app.type("", app.backend.otpCodes.getValue("+9779846000312"))
        app.tap("Verify")
        compose.waitUntil(60_000) { app.router.userId.isNotEmpty() && app.backend.chats.sockets[app.router.userId].orEmpty().isNotEmpty() }
        app.message("u_peer", first, "For the first account")
        app.message("u_peer", app.router.userId, "For the second account")
        compose.waitUntil(30_000) { compose.waitForIdle(); "For the second account" in got }
        assertFalse("For the first account" in got)
    }
}

/** Press and hold the text [text]. */
internal fun App.longPress(text: String) {
    compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].performTouchInput { longClick() }
    compose.waitForIdle()
}

/** The other party's phone: its own Realtime socket to the stand-in as [peer]; the frames it gets land in [got]. */
internal fun App.peerSocket(peer: String, got: MutableList<String>): WebSocket {
    val token = UUID.randomUUID().toString()
    backend.sessions[token] = peer
    val req = Request.Builder().url(backend.url + "/ws").header("Authorization", "Bearer $token").build()
    return OkHttpClient().newWebSocket(req, object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { got += text }
    })
}

/** Tap the control whose click action is labelled [label] (an icon button without text). */
internal fun App.tapAction(label: String) {
    compose.onAllNodes(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })[0].performClick()
    compose.waitForIdle()
}

/** Open the composer's attach sheet once the composer shows, and wait for its [row]. */
internal fun App.openAttachSheet(row: String) {
    compose.waitUntil(60_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    tapAction("Attach")
    waitFor(row, 30_000)
}

/** Sign [other] in (acting through the stand-in), then [phone] on the phone; unless [connect] is false, both follow each other. */
internal fun App.twoUsers(phone: String, other: String, otherName: String, connect: Boolean = true): Pair<String, String> {
    val (peer, _) = storeSession(other)
    backend.users[peer] = buildJsonObject {
        put("user_id", peer); put("display_name", otherName); put("initials", otherName.take(1)); put("created_at_ms", 1L)
    }
    val (me, _) = storeSession(phone)
    if (!connect) return me to peer
    PeopleState.follows.add(me to peer); PeopleState.follows.add(peer to me)
    return me to peer
}

internal fun App.message(from: String, to: String, body: String) {
    val now = System.currentTimeMillis()
    val m = ChatState.Msg(UUID.randomUUID().toString(), from, to, body, now, false, emptyList())
    backend.chats.messages += m
    backend.chats.deliver(to, buildJsonObject {
        put("type", "msg"); put("id", m.id); put("from", from); put("to", to); put("body", body); put("ts", now)
    })
}
