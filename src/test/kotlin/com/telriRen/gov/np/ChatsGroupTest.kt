package com.telriRen.gov.np

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import backend.chats
import backend.nc2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group chat opened from Home: what I send reaches another member, and theirs shows in the thread; in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatGroupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun sendAndReceiveInAGroupOpenedFromHome() {
        val (me, peer) = app.group("+97798110000061", "+97798110000062", "Sita Gurung", "Ward 5 Committee", "The meeting is at ten")
        val got = CopyOnWriteArrayList<String>()
        val peerPhone = app.peerSocket(peer, got)
        app.openGroupFromHome("Ward 5 Committee", "The meeting is at ten")
        app.type("", "I will bring the minutes")
        app.tapAction("Send")
        compose.waitUntil(30_000) { got.any { "\"group_msg\"" in it && "I will bring the minutes" in it && me in it } }
        peerPhone.send(buildJsonObject { put("type", "send"); put("group_id", GROUP); put("body", "Thanks, see you there") }.toString())
        app.waitFor("Thanks, see you there", 30_000)
    }
}

/** Renaming a group from the chat details: the Home row takes the new name; in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatGroupRenameTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun renameTheGroup() {
        app.group("+97798110000063", "+97798110000064", "Hari Thapa", "Ward 6 Committee", "Budget draft attached")
        app.openGroupFromHome("Ward 6 Committee", "Budget draft attached")
        app.tap("Ward 6 Committee")
        app.waitFor("Group name", 30_000)
        app.type("Ward 6 Committee", "Ward 6 Budget Committee")
        app.tap("Rename")
        compose.waitUntil(30_000) { app.backend.chats.groupInfo[GROUP]?.get("name")?.jsonPrimitive?.content == "Ward 6 Budget Committee" }
        app.tap("Done")
        // The open chat's header takes the new name, and so does the Home row.
        compose.waitUntil(30_000) { "Ward 6 Budget Committee" in app.texts() }
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.homeRow("Ward 6 Budget Committee")
    }
}

/** A group photo picked from the chat details is uploaded and set for the group: another member's phone gets it, and the Home row draws it; in a test process of its own (drawn, so with native graphics). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ChatGroupPhotoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun setTheGroupPhoto() {
        val (_, peer) = app.group("+97798110000067", "+97798110000068", "Gita Magar", "Ward 7 Committee", "Photos from the clean-up")
        val got = CopyOnWriteArrayList<String>()
        app.peerSocket(peer, got)
        app.openGroupFromHome("Ward 7 Committee", "Photos from the clean-up")
        app.tap("Ward 7 Committee")
        app.waitFor("Group photo", 30_000)
        app.tap("Group photo")
        app.pickPhoto("ward7.jpg")
        // The photo is an image uploaded to the stand-in, and the group's meta names where it is served, for the other member too.
        compose.waitUntil(30_000) {
            val id = app.backend.chats.groupInfo[GROUP]?.get("photo_id")?.jsonPrimitive?.contentOrNull
            id != null && app.backend.chats.images[id]?.isNotEmpty() == true && got.any { "\"thread-meta\"" in it && "/v1/community/image/$id" in it }
        }
        // The group's Home row shows the photo (the picked JPEG is all black) in place of its initials.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.homeRow("Ward 7 Committee")
        compose.waitUntil(30_000) { app.screenBitmap().let { b -> (0 until b.width).sumOf { x -> (0 until b.height).count { y -> b.getPixel(x, y) == 0xFF000000.toInt() } } } > 500 }
    }
}

/** A contact coming online shows the green presence ring on their chat row; in a test process of its own (drawn, so with native graphics). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ChatPresenceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    private fun ringPixels() = app.screenBitmap().let { b -> (0 until b.width).sumOf { x -> (0 until b.height).count { y -> b.getPixel(x, y) == 0xFF5DCAA5.toInt() } } }

    @Test fun aContactComingOnlineGetsTheGreenRing() {
        val (me, peer) = app.twoUsers("+97798110000065", "+97798110000066", "Maya Rai")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.homeRow("Maya Rai")
        compose.waitUntil(30_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        org.junit.Assert.assertEquals(0, ringPixels())
        app.peerSocket(peer, CopyOnWriteArrayList())
        compose.waitUntil(30_000) { ringPixels() > 10 }
    }
}

/** Scroll the chats home's list to the row holding [text], once it is listed. */
private fun App.homeRow(text: String) =
    compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

private const val GROUP = "group.ward"

/** [phone] and another member (named [otherName]) in the group [name], where the other member wrote [first]; the app talks plain over the socket. */
private fun App.group(phone: String, other: String, otherName: String, name: String, first: String): Pair<String, String> {
    FakeAndroidKeyStore.install()
    backend.nc2.served = false
    val (me, peer) = twoUsers(phone, other, otherName)
    backend.chats.groupMembers[GROUP] = ConcurrentHashMap.newKeySet<String>().apply { add(me); add(peer) }
    backend.chats.groupInfo[GROUP] = buildJsonObject { put("name", name) }
    message(peer, GROUP, first)
    return me to peer
}

/** Starts the app and opens the group [name] from its Home row, waiting for its [message]. */
private fun App.openGroupFromHome(name: String, message: String) {
    start()
    scenario.onActivity { it.router.go(Screen.Home) }
    homeRow(name)
    tap(name)
    waitFor(message, 30_000)
}
