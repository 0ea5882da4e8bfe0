/*
 * Drives the People screens in the running activity against backend state that each test seeds and
 * then reads directly. Users go into `app.backend.users` as JSON objects. Follows and pending
 * requests live in `PeopleState` as pairs, follower or requester first. Reports and blocks are
 * read back from `backend.chats`. A test signs people in with `storeSession` (its pair's first
 * value is the user id), seeds their relations, starts the app and jumps to a screen through the
 * activity's router. It then acts by visible text and waits for either the UI or the backend state
 * to change. `openProfileMenu` and `person` are helpers shared by the classes below.
 */
package com.telriRen.gov.np

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import backend.PeopleState
import backend.chats
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * People: find someone, open their profile and ask to follow them; accept a follow request; remove a follower;
 * find someone by DigiNumber; block then unblock from a profile; ask the AI (search, and a question).
 */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    /**
     * The empty rule sets no content of its own: the UI comes from the activity that `app.start`
     * launches, which is why the rule is handed to `App`.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** An earlier test's activity left open keeps its windows, and Compose may never settle in the next test. */
    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    /**
     * The person is seeded only in `backend.users`, with no session of their own, so the Find
     * search must return them from the user list alone.
     */
    @Test fun findAPersonAndFollow() {
        app.backend.users["u_kamala"] = buildJsonObject {
            put("user_id", "u_kamala"); put("display_name", "Kamala Rai"); put("ministry", "Ministry of Health")
            put("title", "Secretary"); put("initials", "KR"); put("created_at_ms", 1L)
        }
        app.storeSession("+9779801000008")
        app.start()
        // Opening the Find tab through the router skips the taps that would otherwise lead there.
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Find) }
        app.type("", "Kamala")
        app.waitFor("Kamala Rai")
        app.tap("Kamala Rai")
        app.waitFor("Secretary")
        app.tap("Follow")
        // The check uses `startsWith`, so a label with more text after "Requested" still passes.
        compose.waitUntil(10_000) { app.texts().any { it.startsWith("Requested") } }
    }

    @Test fun aFailedSearchSaysSo() {
        val (me, _) = app.storeSession("+9779801000031")
        // Putting this user's id in `searchDown` before the app starts makes their searches fail,
        // so the error line is the only result the test waits for.
        PeopleState.searchDown.add(me)
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Find) }
        app.type("", "Kamala")
        app.waitFor("Couldn't search. Try again")
    }

    @Test fun acceptAFollowRequest() {
        val other = app.person("+9779828000006", "Hari Adhikari")
        val (me, _) = app.storeSession("+9779828000007")
        // A pending request is keyed as requester to target. Accepting it is expected to put the
        // same pair into `follows`, making the requester one of the viewer's followers.
        PeopleState.requests[other to me] = 1L
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Requests) }
        app.waitFor("Hari Adhikari", 60_000)
        app.tap("Accept")
        // The test waits on backend state rather than the screen, so the Followers tap comes only
        // after the follow has been recorded.
        compose.waitUntil(30_000) { (other to me) in PeopleState.follows }
        app.tap("Followers")
        app.waitFor("Hari Adhikari")
    }

    @Test fun declineAFollowRequest() {
        val other = app.person("+9779828000014", "Suman Tamang")
        val (me, _) = app.storeSession("+9779828000015")
        PeopleState.requests[other to me] = 1L
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Requests) }
        app.waitFor("Suman Tamang", 60_000)
        app.tap("Decline")
        // Declining must drop the request without creating a follow. The screen check uses exact
        // equality, so only a row whose whole text is the name counts.
        compose.waitUntil(30_000) { !PeopleState.requests.containsKey(other to me) }
        compose.waitUntil(30_000) { app.texts().none { it == "Suman Tamang" } }
        assertFalse((other to me) in PeopleState.follows)
    }

    @Test fun unfollowFromTheProfile() {
        val other = app.person("+9779828000016", "Binod Shah")
        val (me, _) = app.storeSession("+9779828000017")
        // This pair has the viewer first, so the viewer follows the profile's owner, and the
        // profile's button starts out reading "Following".
        PeopleState.follows += me to other
        app.start()
        app.scenario.onActivity { it.router.openPerson(other) }
        // The button (not the "Following" count beside the followers) opens the unfollow menu.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Following") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Following") and hasClickAction()).performClick()
        app.tap("Unfollow Binod Shah")
        // Once the pair leaves `follows`, the profile's button goes back to reading "Follow".
        compose.waitUntil(30_000) { (me to other) !in PeopleState.follows }
        app.waitFor("Follow", 30_000)
    }

    @Test fun removeAFollower() {
        val other = app.person("+9779828000008", "Maya Shrestha")
        val (me, _) = app.storeSession("+9779828000009")
        // This pair has the other person first, so they follow the viewer and appear on the
        // Followers tab.
        PeopleState.follows += other to me
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Followers) }
        app.waitFor("Maya Shrestha", 60_000)
        app.tap("Remove")
        app.waitFor("Remove Maya Shrestha?")
        // The confirmation dialog's button is also labelled "Remove", so the match is limited to
        // nodes under a dialog. `onNode` fails when more than one node matches.
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        app.waitFor("No followers yet.")
        assertFalse((other to me) in PeopleState.follows)
    }

    @Test fun lookUpADigiNumberAndOpenTheProfile() {
        // The first session stored is used only to get the other person's id, so their profile and
        // number can be seeded. The viewer's session is stored after it, and the app is started
        // after that.
        val (other, _) = app.storeSession("+9779828000004")
        app.backend.users[other] = buildJsonObject {
            put("user_id", other); put("display_name", "Sita Gurung"); put("title", "Ward Secretary"); put("initials", "SG"); put("created_at_ms", 1L)
        }
        // The Find form looks this number up in `PeopleState.numbers`, which maps a user id to its
        // number.
        PeopleState.numbers[other] = "4982800004"
        app.storeSession("+9779828000003")
        app.start()
        app.scenario.onActivity { it.router.openDigiNumberAdd() }
        app.waitFor("Add by DigiNumber", 60_000)
        app.type("", "4982800004")
        app.tap("Find")
        app.waitFor("Sita Gurung", 30_000)
        app.tap("Open profile")
        app.waitFor("Ward Secretary", 30_000)
    }

    @Test fun askTheAiAQuestion() {
        app.backend.users["u_sunita"] = buildJsonObject {
            put("user_id", "u_sunita"); put("display_name", "Sunita Joshi"); put("ministry", "Ministry of Forests")
            put("title", "Ranger"); put("initials", "SJ"); put("created_at_ms", 1L)
        }
        app.storeSession("+9779828000014")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Ai) }
        app.waitFor("Ask Shinga AI", 60_000)
        app.type("", "Who is the forest ranger?")
        compose.onNodeWithContentDescription("send").performClick()
        app.waitFor("Sunita Joshi", 30_000)
        // The answer is expected to show the seeded title and ministry joined by a comma, on a
        // line of their own.
        app.waitFor("Ranger, Ministry of Forests", 30_000)
    }

    @Test fun searchTheKnowledgeBaseWithTheAi() {
        app.backend.users["u_bishnu"] = buildJsonObject {
            put("user_id", "u_bishnu"); put("display_name", "Bishnu Thapa"); put("ministry", "Ministry of Water Supply")
            put("title", "Engineer"); put("initials", "BT"); put("created_at_ms", 1L)
        }
        app.storeSession("+9779828000005")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Ai) }
        app.waitFor("Ask Shinga AI", 60_000)
        // Starting the message with "/search " makes it a search; the expected result joins the
        // name, a dash, the title and the ministry.
        app.type("", "/search Bishnu")
        compose.onNodeWithContentDescription("send").performClick()
        app.waitFor("Bishnu Thapa — Engineer, Ministry of Water Supply", 30_000)
    }
}

/** Contacts in People, in a test process of its own (its call leaves the calls' state behind). */
@RunWith(RobolectricTestRunner::class)
class PeopleContactsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Contacts: the field narrows the list, a row opens the chat and its call button calls. */
    @Test fun aContactOpensTheChatOrACall() {
        val other = app.storeSession("+9779828000018").first
        app.backend.users[other] = buildJsonObject { put("user_id", other); put("display_name", "Sushila Karki"); put("initials", "SK"); put("created_at_ms", 1L) }
        val (me, _) = app.storeSession("+9779828000019")
        // The pair is seeded in both directions, so each person follows the other before the
        // Contacts tab loads.
        PeopleState.follows += me to other; PeopleState.follows += other to me
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Contacts) }
        app.waitFor("Sushila Karki", 60_000)
        app.type("", "Binod")
        // A query that matches no one shows the empty message, with the query quoted in it.
        app.waitFor("No contacts match \"Binod\".")
        app.type("", "Sushila")
        app.tap("Sushila Karki")
        // Tapping the row opens the chat, and the router's active chat id becomes the other
        // person's user id.
        compose.waitUntil(10_000) { app.router.activeChatId == other }
        // The chat has replaced Contacts, so Contacts is opened again to reach the row's call
        // button.
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Contacts) }
        // Searching the unmerged tree finds the call button by its own description, even where the
        // row merges its children's semantics.
        compose.onNodeWithContentDescription("Call Sushila Karki", useUnmergedTree = true).performClick()
        compose.waitUntil(10_000) { app.router.screen == Screen.Call && app.router.activeCallPeerId == other }
    }
}

/** The profile's overflow menu: the header's rightmost control without a label (its icon has none; the global items have theirs). */
private fun App.openProfileMenu() {
    // Every clickable node is collected and kept only if its top lies within 200 px of the root's
    // top. It must also carry neither a content description nor text; of those left, the one
    // reaching furthest right is taken. `maxBy` throws if no node passes the filter.
    val menu = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.top < 200f && SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config }
        .maxBy { it.boundsInRoot.right }
    // The menu button has no text or description to match on, so it is matched by its semantics
    // node id.
    compose.onNode(SemanticsMatcher("the profile's menu") { it.id == menu.id }).performClick()
    compose.waitForIdle()
}

/** Reporting a person from their profile's menu, in a test process of its own (after a report sheet the next test may never idle). */
@RunWith(RobolectricTestRunner::class)
class PersonReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /**
     * Reporting is checked in the backend only: the screen's steps are Report, a reason, then Send
     * report.
     */
    @Test fun reportAPersonFromTheirProfile() {
        val other = app.person("+9779828000025", "Ramesh Oli")
        val (me, _) = app.storeSession("+9779828000026")
        app.start()
        app.scenario.onActivity { it.router.openPerson(other) }
        app.waitFor("Ramesh Oli", 60_000)
        app.openProfileMenu()
        app.tap("Report")
        app.waitFor("Spam", 30_000)
        app.tap("Spam")
        app.tap("Send report")
        compose.waitUntil(30_000) {
            // Each report is a JSON object. The wait passes once one report has the viewer as
            // reporter, "user" as kind and the other person's id as id, all compared as primitive
            // string contents.
            app.backend.chats.reports.any { r -> listOf("reporter" to me, "kind" to "user", "id" to other).all { (k, v) -> r[k]?.jsonPrimitive?.content == v } }
        }
    }
}

/** Accepting a person's follow request on their profile, with its follow stats, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class PersonRequestTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun acceptTheirRequestOnTheirProfile() {
        val other = app.person("+9779828000023", "Gita Poudel")
        val (me, _) = app.storeSession("+9779828000024")
        PeopleState.requests[other to me] = 1L
        app.start()
        app.scenario.onActivity { it.router.openPerson(other) }
        app.waitFor("Wants to follow you", 60_000)
        // `count` reads the text just before a label, which is the number shown with that stat. If
        // the label is missing, `indexOf` returns -1, and reading index -2 throws.
        fun count(label: String) = app.texts().let { it[it.indexOf(label) - 1] }
        assertEquals("0" to "0", count("Followers") to count("Following"))
        app.tap("Accept")
        compose.waitUntil(30_000) { (other to me) in PeopleState.follows }
        // Before accepting, both counts read "0". Once the requester follows the viewer, the
        // requester's profile should show "1" beside Following, and the request banner should be
        // gone.
        compose.waitUntil(30_000) { count("Following") == "1" && app.texts().none { it == "Wants to follow you" } }
    }
}

/** Blocking and unblocking a person from their profile's menu, in a test process of its own (after other People tests the menu kept offering Block). */
@RunWith(RobolectricTestRunner::class)
class PersonBlockTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun blockThenUnblockFromTheProfile() {
        val other = app.person("+9779828000012", "Dinesh Karki")
        val (me, _) = app.storeSession("+9779828000013")
        app.start()
        app.scenario.onActivity { it.router.openPerson(other) }
        app.waitFor("Dinesh Karki", 60_000)
        app.openProfileMenu()
        app.tap("Block")
        // Blocking is checked through `backend.chats.blocked` for the viewer and the other person,
        // in that order. The menu is then opened again, this time to find Unblock.
        compose.waitUntil(30_000) { app.backend.chats.blocked(me, other) }
        app.openProfileMenu()
        app.tap("Unblock")
        compose.waitUntil(30_000) { !app.backend.chats.blocked(me, other) }
    }
}

/** Signs in a person named [name] (with [phone]) and returns their id. */
private fun App.person(phone: String, name: String): String = storeSession(phone).first.also { id ->
    backend.users[id] = buildJsonObject { put("user_id", id); put("display_name", name); put("initials", "XX"); put("created_at_ms", 1L) }
}
