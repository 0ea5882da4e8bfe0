/*
 * Robolectric Compose tests of the status feed, each run against in-process backend state. Every
 * test first seeds users, posts, follows or preferences directly into StatusState, PeopleState and
 * the app backend. It then starts the app, drives it by taps and semantics actions, and polls
 * either the screen texts or that shared state until the expected change appears. The classes are
 * kept apart so each gets its own activity scenario, which is closed after every test.
 */
package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import backend.PeopleState
import backend.StatusPostRow
import backend.StatusReplyRow
import backend.StatusState
import backend.chats
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The feed's refresh button and paging, and its Following tab. */
@RunWith(RobolectricTestRunner::class)
class StatusFeedPagingTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /**
     * runCatching keeps an error while closing from replacing the test's own result.
     */
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun refreshShowsANewPostAndTheEndLoadsTheNextPage() {
        val (other, _) = app.storeSession("+9779856000061")
        app.storeSession("+9779856000062")
        (1..25).forEach { StatusState.posts.add(0, StatusPostRow("p_page$it", other, "Paged post $it", System.currentTimeMillis())) }
        app.openFeed("Paged post 25")
        // This post is added after the feed has loaded, so it can only appear through the refresh.
        StatusState.posts.add(0, StatusPostRow("p_fresh", other, "Posted after the feed loaded", System.currentTimeMillis()))
        // The refresh button: the header's own rightmost icon (a control without text) above the tabs, before the global items ("All apps" first).
        val tabs = compose.onNode(hasText("For you")).fetchSemanticsNode().boundsInRoot.top
        val apps = compose.onNode(hasContentDescription("All apps")).fetchSemanticsNode().boundsInRoot.left
        val refresh = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.bottom <= tabs && it.boundsInRoot.left < apps && SemanticsProperties.Text !in it.config }.maxBy { it.boundsInRoot.left }
        // The click goes to the exact node found above, matched by its semantics id.
        compose.onNode(SemanticsMatcher("the refresh button") { it.id == refresh.id }).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Posted after the feed loaded")
        // A page is 20 posts: the oldest comes once the list is scrolled to the end of the first page.
        val list = compose.onNode(hasScrollToKeyAction())
        // Scrolling near the end of the first page is what triggers loading the next page.
        list.performScrollToKey("p_page7")
        // Scrolling to p_page1 fails until the second page has arrived, so the scroll is retried
        // inside the wait.
        compose.waitUntil(30_000) { runCatching { list.performScrollToKey("p_page1") }.isSuccess && app.texts().contains("Paged post 1") }
    }

    @Test fun followingShowsOnlyPostsOfPeopleIFollow() {
        val (followed, _) = app.storeSession("+9779856000063")
        val (stranger, _) = app.storeSession("+9779856000064")
        val (me, _) = app.storeSession("+9779856000065")
        // A follow is stored as a follower-to-followed pair, so here me follows followed.
        PeopleState.follows += me to followed
        StatusState.posts.add(0, StatusPostRow("p_tab1", followed, "From someone I follow", System.currentTimeMillis()))
        StatusState.posts.add(0, StatusPostRow("p_tab2", stranger, "From a stranger", System.currentTimeMillis()))
        app.openFeed("From a stranger")
        app.tap("Following")
        // Both conditions must hold at once: the followed author's post is shown and the
        // stranger's is gone.
        compose.waitUntil(30_000) { app.texts().let { "From someone I follow" in it && "From a stranger" !in it } }
    }
}

/** Reporting a reply from its "⋯" menu, in a test process of its own (as the post menu's tests). */
@RunWith(RobolectricTestRunner::class)
class StatusReplyReportTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun reportAReplyFromItsMenu() {
        val (other, _) = app.storeSession("+9779856000066")
        val (me, _) = app.storeSession("+9779856000067")
        val post = StatusPostRow("p_rr", other, "Market day moved to Tuesday", System.currentTimeMillis())
        // The reply is attached before the post is added to the state, so the feed first shows
        // "Replies (1)".
        post.replies.add(StatusReplyRow("r_spam", "p_rr", other, "Cheap loans, call me", System.currentTimeMillis()))
        StatusState.posts.add(0, post)
        app.openFeed("Replies (1)")
        app.tap("Replies (1)")
        app.waitFor("Cheap loans, call me")
        app.tap("⋯")
        app.tap("Report")
        app.waitFor("Spam")
        app.tap("Spam")
        app.tap("Send report")
        compose.waitUntil(30_000) {
            // A report matches only if reporter, kind and id are all JSON primitives with these
            // contents. Any other value fails the cast and counts as a mismatch.
            app.backend.chats.reports.any { r -> listOf("reporter" to me, "kind" to "reply", "id" to "r_spam").all { (k, v) -> (r[k] as? JsonPrimitive)?.content == v } }
        }
    }
}

/** A feed preference whose save fails goes back, in a test process of its own. */
@RunWith(RobolectricTestRunner::class)
class FeedPreferencesUndoTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    /**
     * A tall screen keeps the Settings rows in view without scrolling.
     */
    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun aSettingThatCannotBeSavedGoesBack() {
        val (me, _) = app.storeSession("+9779856000068")
        // Puts this user in prefsDown, and the test then expects saving a feed preference to fail.
        PeopleState.prefsDown += me
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Feed preferences", 60_000)
        app.tap("Feed preferences")
        app.waitFor("Start on Following", 30_000)
        app.tap("Start on Following")
        app.waitFor("Couldn't save that. Try again.")
        // After the failed save, the toggle inside the "Start on Following" row must be back off.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Start on Following"))).assertIsOff()
    }
}
