package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import backend.ChatState
import backend.PeopleState
import backend.chats
import backend.nc2
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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

/** Two connected users on a server without secure messaging (chats go plain over the socket); [phone] opens the chat with the other. */
internal fun App.plainChat(phone: String, other: String, otherName: String): Pair<String, String> {
    FakeAndroidKeyStore.install()
    backend.nc2.served = false
    val users = twoUsers(phone, other, otherName)
    start()
    compose.waitUntil(30_000) { backend.chats.sockets[users.first].orEmpty().isNotEmpty() }
    scenario.onActivity { it.router.openChat(users.second) }
    waitFor(otherName, 30_000)
    return users
}

/** Tap the control whose click action is labelled [label] (an icon button without text). */
internal fun App.tapAction(label: String) {
    compose.onAllNodes(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })[0].performClick()
    compose.waitForIdle()
}

/** Sign [other] in (acting through the stand-in), then [phone] on the phone; unless [connect] is false, both follow each other. */
internal fun App.twoUsers(phone: String, other: String, otherName: String, connect: Boolean = true): Pair<String, String> {
    val (peer, _) = storeSession(other)
    backend.users[peer] = buildJsonObject {
        put("user_id", peer); put("display_name", otherName); put("initials", otherName.take(1)); put("created_at_ms", 1L)
    }
    val (me, _) = storeSession(phone)
    val s = backend.chats
    if (!connect) return me to peer
    // Contacts come from the people part's follow edges, chat requests from the chats part's.
    PeopleState.follows.add(me to peer); PeopleState.follows.add(peer to me)
    s.follows.getOrPut(me) { ConcurrentHashMap.newKeySet() }.add(peer)
    s.follows.getOrPut(peer) { ConcurrentHashMap.newKeySet() }.add(me)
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
