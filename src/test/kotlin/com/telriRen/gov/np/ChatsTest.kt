package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import backend.ChatState
import backend.PeopleState
import backend.chats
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
