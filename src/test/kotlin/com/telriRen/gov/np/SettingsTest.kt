/*
 * Tests the Settings screen and its privacy dialog through the running app. Each test stores a
 * session, starts App, routes to Screen.Settings and taps rows by their text. Outcomes are read
 * from the backend's in-memory maps (chats.privacy, chats.blocks, chats.restricts, users) or from
 * StatusState, and tests poll until the UI's requests have changed them. Tests whose dialogs hold
 * text fields use a 320x470 dp screen, and the two privacy list flows run in their own classes.
 */
package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import backend.chats
import backend.StatusPostRow
import backend.StatusState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertFalse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings: each navigation row opens what it names; the privacy dialog saves who may message me; trusted locations add and revoke; the account is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")   // a tall screen, so the Settings list shows its privacy rows
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun privacyOnlineStatusReadReceiptsAndWhoCanMessageMeAreSaved() {
        val (me, _) = app.storeSession("+9779828000001")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        // "Online status" shows the Settings list has loaded before Privacy is tapped.
        app.waitFor("Online status", 60_000)
        app.tap("Privacy")
        app.waitFor("Connections only", 30_000)
        // Reads one key of my saved privacy settings on the backend and returns null until that
        // key is written, so each wait below polls until the UI's save reaches the server.
        fun saved(key: String) = app.backend.chats.privacy[me]?.get(key)?.jsonPrimitive?.content
        // The switches are picked by position, so reordering the dialog's switches would change
        // which setting each click hits.
        compose.onAllNodes(isToggleable())[0].performClick()   // Hide online status: on
        compose.waitUntil(30_000) { saved("hide_online") == "true" }
        compose.onAllNodes(isToggleable())[1].performClick()   // Read receipts: off
        // Both keys are checked so the second switch's save is known not to have undone the first.
        compose.waitUntil(30_000) { saved("hide_read_receipts") == "true" && saved("hide_online") == "true" }
        app.tap("Anyone")
        compose.waitUntil(30_000) { saved("dm_policy") == "anyone" }
    }

    @Test fun everyRowOpensWhatItNames() {
        app.storeSession("+9779828000006")
        app.start()
        // Each row label is paired with the screen the router should reach. Three rows lead to
        // Screen.People and differ only in peopleTab, which is collected in tabs.
        val rows = listOf("DigiNumber" to Screen.DigiNumber, "Add by DigiNumber" to Screen.DigiNumberAdd, "Find people" to Screen.People,
            "Follow requests" to Screen.People, "Followers" to Screen.People, "Spends from bank SMS" to Screen.SmsImport,
            "Bonga" to Screen.Bonga, "Linked devices" to Screen.LinkedDevices, "Recovery code" to Screen.RecoveryCode)
        val tabs = mutableListOf<PeopleTab>()
        // Privacy opens its dialog over Settings. (Feed preferences, opened from here in StatusTest, loads only on the main-thread rule.)
        for ((row, screen) in rows + listOf("Privacy" to Screen.Settings)) {
            // Going to Home and back each round makes every row start from a freshly opened
            // Settings list, not from the screen or dialog the previous row left open.
            app.scenario.onActivity { it.router.go(Screen.Home) }
            compose.waitForIdle()
            app.scenario.onActivity { it.router.go(Screen.Settings) }
            compose.waitUntil(60_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size == 1 }
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
            app.tap(row)
            // The check is on the router's screen, not on visible text, so it holds even before
            // the destination has drawn.
            compose.waitUntil(30_000) { app.router.screen == screen }
            // The order of tabs follows the order of the People rows in rows.
            if (screen == Screen.People) tabs += app.router.peopleTab
        }
        // Privacy is the last row opened, so this text confirms its dialog actually appeared.
        app.waitFor("Connections only", 30_000)
        assertEquals(listOf(PeopleTab.Find, PeopleTab.Requests, PeopleTab.Followers), tabs)
    }

    @Config(qualifiers = "w320dp-h470dp")   // on a taller screen, a dialog holding text fields never lets Compose go idle here
    @Test fun trustThisPhonesAddressThenRevokeIt() {
        // me is needed to look up this account's entries in StatusState.trusted.
        val (me, _) = app.storeSession("+9779828000002")
        openTrustedLocations()
        app.waitFor("No trusted locations yet", 30_000)
        app.tap("Use")
        app.type("Label", "Home wifi")
        app.tap("Add")
        // A Revoke button appearing shows the list now holds an entry.
        app.waitFor("Revoke", 30_000)
        // single() also asserts there is exactly one trusted entry for me.
        assertEquals("Home wifi", StatusState.trusted[me]!!.single()["label"]!!.jsonPrimitive.content)
        app.tap("Revoke")
        app.waitFor("No trusted locations yet", 30_000)
        // The list is compared after toList: the key for me must still exist (the !! would throw
        // otherwise), but it must hold no entries.
        assertEquals(emptyList<Any>(), StatusState.trusted[me]!!.toList())
    }

    /**
     * Starts the app, so callers store the session first. It then opens Settings, scrolls to the
     * Trusted locations row and taps it.
     */
    private fun openTrustedLocations() {
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        compose.waitUntil(60_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Trusted locations"))
        app.tap("Trusted locations")
    }

    /** The trusted list fails to load: the dialog doesn't call it empty. */
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun aTrustedListThatWontLoadIsNotCalledEmpty() {
        app.storeSession("+9779828000027")
        // Every request to /v1/trusted-ips answers 500, and all other requests go to the default
        // answers, so only the trusted list fails to load.
        app.withAnswers({ request, answers ->
            if (request.path == "/v1/trusted-ips") okhttp3.mockwebserver.MockResponse().setResponseCode(500) else answers.dispatch(request)
        }) {
            openTrustedLocations()
            // "This phone: " shows the dialog has rendered, so the missing empty-list text comes
            // from the failed load and not from a dialog that never opened.
            app.waitFor("This phone: ", 30_000)
            assertFalse(app.texts().any { "No trusted locations yet" in it })
        }
    }

    @Config(qualifiers = "w320dp-h470dp")   // the confirm dialog holds a text field (see above)
    @Test fun deleteMyAccount() {
        val (me, _) = app.storeSession("+9779828000005")
        // A user record is put in place first so the deletion can be checked by its removal.
        app.backend.users[me] = buildJsonObject { put("user_id", me); put("display_name", "Binod Chaudhary"); put("created_at_ms", 1L) }
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        compose.waitUntil(60_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Delete account"))
        app.tap("Delete account")
        app.waitFor("Type DELETE to confirm.", 30_000)
        // The last node with a set-text action is taken as the confirm dialog's field, the newest
        // dialog being listed last.
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("DELETE")
        app.tap("Delete")
        // The sign-in button shows the app went back to signed-out; the null record then shows the
        // backend removed the account.
        app.waitFor("Sign in with DTLAuth", 30_000)
        assertEquals(null, app.backend.users[me])
    }
}

/** Unblocking a blocked account from the privacy dialog, in a test process of its own (after it, the next test in the same process never idles). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PrivacyUnblockTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun unblockABlockedAccount() {
        // peer's session is stored first and me's second, and the test relies on the app starting
        // as me.
        val (peer, _) = app.storeSession("+9779828000003")
        app.backend.users[peer] = buildJsonObject { put("user_id", peer); put("display_name", "Suresh Bhandari"); put("created_at_ms", 1L) }
        val (me, _) = app.storeSession("+9779828000004")
        // me's block list holds peer with the value 1L.
        app.backend.chats.blocks[me] = java.util.concurrent.ConcurrentHashMap(mapOf(peer to 1L))
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Online status", 60_000)
        app.tap("Privacy")
        app.waitFor("Blocked accounts", 30_000)
        app.tap("Blocked accounts")
        app.waitFor("Suresh Bhandari", 30_000)
        app.tap("Suresh Bhandari")
        app.waitFor("Unblock Suresh Bhandari?", 30_000)
        // useUnmergedTree finds the label inside merged button nodes. The last exact match is the
        // newest dialog's confirm button.
        val confirm = compose.onAllNodes(hasText("Unblock"), useUnmergedTree = true)
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        // Polls the backend until me no longer blocks peer.
        compose.waitUntil(30_000) { !app.backend.chats.blocked(me, peer) }
    }
}

/** The privacy dialog's restricted list: approving the restricted person's reply held on my post, then unrestricting them; in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PrivacyApproveCommentTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun approveARestrictedPersonsReplyThenUnrestrictThem() {
        val (peer, peerToken) = app.storeSession("+9779828000041")
        app.backend.users[peer] = buildJsonObject { put("user_id", peer); put("display_name", "Ramesh Karki"); put("created_at_ms", 1L) }
        val (me, myToken) = app.storeSession("+9779828000042")
        // me restricts peer, so peer's replies on me's posts are held.
        app.backend.chats.restricts[me] = java.util.concurrent.ConcurrentHashMap(mapOf(peer to 1L))
        // A post by me with id p_held goes to the front of StatusState.posts for peer to reply to.
        StatusState.posts.add(0, StatusPostRow("p_held", me, "Water off on Tuesday", System.currentTimeMillis()))
        // A body makes this a request to the reply path (used with POST), and no body makes it one
        // to the replies path (used with GET). It authenticates with the given token and returns
        // the response text.
        fun call(token: String, method: String, body: String? = null) = OkHttpClient().newCall(Request.Builder()
            .url(app.backend.url + "/v1/status/p_held/" + (if (body != null) "reply" else "replies")).header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
        call(peerToken, "POST", """{"body":"Also on Wednesday"}""")
        // The reply is held, so my listing of replies doesn't contain it yet.
        assertFalse("Also on Wednesday" in call(myToken, "GET"))
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Online status", 60_000)
        app.tap("Privacy")
        app.waitFor("Restricted accounts", 30_000)
        app.tap("Restricted accounts")
        app.waitFor("Also on Wednesday", 30_000)
        app.tap("Approve")
        // Polls the replies listing until the approved reply appears in it.
        compose.waitUntil(30_000) { "Also on Wednesday" in call(myToken, "GET") }
        app.tap("Ramesh Karki")
        app.waitFor("Unrestrict Ramesh Karki?", 30_000)
        val confirm = compose.onAllNodes(hasText("Unrestrict"), useUnmergedTree = true)
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        // The comparison with false means a missing restrict map for me (null) keeps the wait
        // going. Only a map without peer ends it.
        compose.waitUntil(30_000) { app.backend.chats.restricts[me]?.containsKey(peer) == false }
    }
}
