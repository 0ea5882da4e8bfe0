package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import backend.PeopleState
import backend.chats
import java.io.File
import org.robolectric.Shadows
import backend.StatusPostRow
import backend.StatusState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The status feed: post a status and see it in the feed; react to a post and see who reacted; reply to a
 * post and react to the reply; delete my own post; pick interests on the first open; feed preferences saved from Settings; a muted author unmuted; my feed signals downloaded and shared; my feed history cleared. The
 * preferences loaded on the network thread under the rule's default dispatcher sometimes never showed
 * (in CI): here the screens' coroutines run on the main thread, as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // An earlier test's activity left running keeps Compose from settling in the next. A focused text
    // field's cursor writes its state once more as it is cancelled: run that while this test's looper
    // still lives, or the next test waits for its snapshot to be applied for ever.
    @After fun closeTheApp() { runCatching { app.scenario.close() }; compose.mainClock.advanceTimeByFrame(); compose.waitForIdle() }

    @Test fun postAStatusAndSeeItInTheFeed() {
        app.storeSession("+9779801000011")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("Post", 60_000)
        app.type("", "Road to Pokhara is open again")
        app.tap("Post")
        app.waitFor("Road to Pokhara is open again")
        compose.waitUntil(10_000) { app.texts().count { it == "Road to Pokhara is open again" } == 1 && app.texts().none { it == "[Road to Pokhara is open again]" } }
    }

    @Test fun reactToAPostAndSeeWhoReacted() {
        val (other, _) = app.storeSession("+9779801000021")
        val (me, _) = app.storeSession("+9779801000022")
        app.backend.users[me] = buildJsonObject { put("user_id", me); put("display_name", "Gita Thapa") }
        val post = seed("p_react", other, "Bridge at Dumre has reopened")
        app.openFeed("Bridge at Dumre has reopened")
        app.tap("👍")
        compose.waitUntil(30_000) { post.reactions[me]?.first == "👍" }
        app.waitFor("👍 1")
        app.tap("Reactions")
        app.waitFor("👍  Gita Thapa")
    }

    @Test fun replyToAPostAndReactToTheReply() {
        val (other, _) = app.storeSession("+9779801000023")
        val (me, _) = app.storeSession("+9779801000024")
        val post = seed("p_reply", other, "Who has the new bus timetable?")
        app.openFeed("Who has the new bus timetable?")
        app.tap("Replies (0)")
        app.waitFor("Write a reply")
        app.type("Write a reply", "Pinned at the Ratnapark stop")
        app.tap("Send")
        compose.waitUntil(30_000) { app.texts().contains("Pinned at the Ratnapark stop") }
        assertEquals(me, post.replies.single().author)
        // The reply's ❤️ follows the post's own.
        compose.onAllNodes(hasText("❤️"))[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { post.replies.single().reactions[me] == "❤️" }
        app.waitFor("❤️ 1")
        // Opening the post's replies is an engagement event, posted when the feed is left.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        compose.waitUntil(30_000) { PeopleState.events[me].orEmpty().any { (it["t"] as? JsonPrimitive)?.content == "open" && (it["item"] as? JsonPrimitive)?.content == "post:p_reply" } }
    }

    @Test fun deleteMyOwnPost() {
        val (me, _) = app.storeSession("+9779801000025")
        seed("p_delete", me, "Office closed on Friday")
        app.openFeed("Office closed on Friday")
        app.tap("Delete")
        app.waitFor("Delete this post?")
        compose.onAllNodes(hasText("Delete")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { StatusState.posts.none { it.id == "p_delete" } && app.texts().none { "Office closed" in it } }
    }

    /** A post by [author], newest in the feed. */
    private fun seed(id: String, author: String, body: String) =
        StatusPostRow(id, author, body, System.currentTimeMillis()).also { StatusState.posts.add(0, it) }

    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun feedPreferencesStartOnFollowingAndMyCityAreSaved() {
        val (me, _) = app.storeSession("+9779856000002")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Feed preferences", 60_000)
        app.tap("Feed preferences")
        app.waitFor("Start on Following", 30_000)
        app.tap("Start on Following")
        compose.waitUntil(30_000) { (PeopleState.recsPrefs[me]?.get("default_tab") as? JsonPrimitive)?.content == "following" }
        app.tap("Show what's popular in my city")
        compose.waitUntil(30_000) { (PeopleState.recsPrefs[me]?.get("city_opt_in") as? JsonPrimitive)?.content == "true" }
        app.tap("Choose a city")
        app.waitFor("Pokhara")
        app.tap("Pokhara")
        compose.waitUntil(30_000) { (PeopleState.recsPrefs[me]?.get("city") as? JsonPrimitive)?.content == "Pokhara" }
    }

    @Test fun pickThreeInterestsOnTheFirstFeedOpen() {
        val (me, _) = app.storeSession("+9779856000005")
        PeopleState.recsPrefs[me] = buildJsonObject {
            put("personalized", true); put("default_tab", "for_you")
            put("topics_catalog", kotlinx.serialization.json.buildJsonArray {
                listOf("roads" to "Roads", "health" to "Health", "farming" to "Farming", "tourism" to "Tourism").forEach { (slug, label) ->
                    add(buildJsonObject { put("slug", slug); put("label", label) })
                }
            })
        }
        app.openFeed("What are you into?")
        app.tap("Roads")
        app.tap("Farming")
        app.waitFor("Pick 1 more")
        app.tap("Tourism")
        app.tap("Continue")
        compose.waitUntil(30_000) { app.texts(); PeopleState.recsPrefs[me]?.get("interests").toString() == "[\"roads\",\"farming\",\"tourism\"]" }
        compose.waitUntil(30_000) { app.texts().none { it == "What are you into?" } }
    }

    @Config(qualifiers = "w400dp-h5000dp")
    @Test fun unmuteAnAuthorInFeedPreferences() {
        val (me, _) = app.storeSession("+9779856000008")
        PeopleState.recsPrefs[me] = buildJsonObject {
            put("personalized", true); put("default_tab", "for_you")
            put("muted_authors", kotlinx.serialization.json.buildJsonArray { add(buildJsonObject { put("handle", "ramesh.k"); put("name", "Ramesh Karki") }) })
        }
        openFeedPreferences("Ramesh Karki  @ramesh.k")
        app.tap("Unmute")
        app.waitFor("@ramesh.k unmuted.")
        compose.waitUntil(30_000) { app.texts(); PeopleState.recsPrefs[me]?.get("muted_authors").toString() == "[]" }
    }

    /** Opens Feed preferences from Settings, on a screen tall enough for its last rows (this rule can't scroll). */
    private fun openFeedPreferences(shows: String) {
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Feed preferences", 60_000)
        app.tap("Feed preferences")
        app.waitFor(shows, 30_000)
    }

    @Config(qualifiers = "w400dp-h5000dp")
    @Test fun downloadAndShareMyFeedSignals() {
        val (me, _) = app.storeSession("+9779856000003")
        PeopleState.feedback[me] = mutableListOf(buildJsonObject { put("action", "more_like"); put("topic", "roads") })
        openFeedPreferences("Download my signals")
        app.tap("Download my signals")
        val saved = java.io.File(app.ctx.cacheDir, "signals-download.json")
        compose.waitUntil(30_000) { var asked = false; app.scenario.onActivity { asked = Shadows.shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
        app.scenario.onActivity { a ->
            val picker = Shadows.shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            Shadows.shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        }
        compose.waitUntil(30_000) { app.texts(); saved.exists() && "\"roads\"" in saved.readText() }
        app.tap("Share my signals file")
        compose.waitUntil(30_000) { app.texts(); File(app.ctx.cacheDir, "recs/diginepal-signals.json").let { it.exists() && me in it.readText() } }
        app.scenario.onActivity { a -> assertTrue(generateSequence { Shadows.shadowOf(a).nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER }) }
    }

    @Config(qualifiers = "w400dp-h5000dp")
    @Test fun clearMyFeedHistory() {
        val (me, _) = app.storeSession("+9779856000004")
        PeopleState.feedback[me] = mutableListOf(buildJsonObject { put("action", "more_like"); put("topic", "roads") })
        openFeedPreferences("Clear personalisation history")
        app.tap("Clear personalisation history")
        app.waitFor("Clear your learned signals?")
        app.tap("Clear")
        compose.waitUntil(30_000) { app.texts(); PeopleState.feedback[me] == null }
    }
}

/** Blocking a post's author from its menu, in a test process of its own (after it, the next test in the same process never idles). */
@RunWith(RobolectricTestRunner::class)
class StatusPostMenuTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Config(qualifiers = "w400dp-h2400dp")   // the author's card under People to follow pushes the post down
    @Test fun blockTheAuthorFromThePostMenu() {
        val (other, _) = app.storeSession("+9779801000026")
        app.backend.users[other] = buildJsonObject { put("user_id", other); put("display_name", "Suresh Bhandari") }
        val (me, _) = app.storeSession("+9779801000027")
        StatusState.posts.add(0, StatusPostRow("p_block", other, "Cheap visas, message me", System.currentTimeMillis()))
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("Cheap visas, message me", 60_000)
        // The menu of this post: the nearest one above its text.
        val body = compose.onNode(hasText("Cheap visas, message me")).fetchSemanticsNode().boundsInRoot.top
        val more = compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().filter { it.boundsInRoot.top < body }.maxBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("the post's menu") { it.id == more.id }).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Block Suresh Bhandari")
        app.tap("Block Suresh Bhandari")
        app.waitFor("Block Suresh Bhandari?")
        app.tap("Block")
        compose.waitUntil(30_000) { app.backend.chats.blocked(me, other) }
    }
}

/** "Why am I seeing this?" from a post's menu, in a test process of its own (as the menu's other test). */
@RunWith(RobolectricTestRunner::class)
class StatusWhyTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Config(qualifiers = "w400dp-h2400dp")   // the author's card under People to follow pushes the post down
    @Test fun askWhyAPostIsInMyFeed() {
        val (other, _) = app.storeSession("+9779801000028")
        app.backend.users[other] = buildJsonObject { put("user_id", other); put("display_name", "Anita Joshi") }
        val (me, _) = app.storeSession("+9779801000029")
        PeopleState.follows += me to other
        StatusState.posts.add(0, StatusPostRow("p_why", other, "Ward meeting moved to Sunday", System.currentTimeMillis()))
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("Ward meeting moved to Sunday", 60_000)
        val body = compose.onNode(hasText("Ward meeting moved to Sunday")).fetchSemanticsNode().boundsInRoot.top
        val more = compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().filter { it.boundsInRoot.top < body }.maxBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("the post's menu") { it.id == more.id }).performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Why am I seeing this?")
        app.waitFor("You follow this person")
    }
}

/** Following from the feed's People to follow, in a test process of its own (the suggestions stay cached for a while). */
@RunWith(RobolectricTestRunner::class)
class StatusPeopleToFollowTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun followSomeoneFromPeopleToFollow() {
        val (other, _) = app.storeSession("+9779856000006")
        app.backend.users[other] = buildJsonObject { put("user_id", other); put("display_name", "Prakash Oli") }
        val (me, _) = app.storeSession("+9779856000007")
        PeopleState.follows += other to me   // someone who follows me comes first among the suggestions
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("Prakash Oli", 60_000)
        app.tap("Follow")
        compose.waitUntil(30_000) { app.texts(); (me to other) in PeopleState.follows }
    }
}

/** The controls of "Why am I seeing this?" on a post: hide its topic, mute its author, not interested, more like this. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h5000dp")   // every post in view below People and Topics to follow (this rule can't scroll)
class StatusWhyControlsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() }; compose.mainClock.advanceTimeByFrame(); compose.waitForIdle() }

    @Test fun hideAPostsTopicAndUndoIt() {
        val me = openFeedOf("+9779856000041", "+9779856000042", "bina.rai",
            "p_slide1" to "Landslide at Mugling #landslide", "p_slide2" to "Road cleared by noon #landslide", "p_slide3" to "Tea stalls open at Mugling")
        askWhy("Landslide at Mugling #landslide")
        app.tap("Hide #landslide")
        app.waitFor("#landslide hidden.")
        compose.waitUntil(30_000) { app.texts().none { it.startsWith("Landslide at") || it.startsWith("Road cleared") } && "landslide" in hidden(me) }
        app.waitFor("Tea stalls open at Mugling")
        app.tap("Undo")
        app.waitFor("Road cleared by noon #landslide")
        compose.waitUntil(30_000) { app.texts(); hidden(me) == "[]" }
    }

    @Test fun muteAPostsAuthorAndUndoIt() {
        StatusState.posts.add(0, StatusPostRow("p_mute0", "someone-else", "Bus fares unchanged this month", System.currentTimeMillis()))
        val me = openFeedOf("+9779856000043", "+9779856000044", "hari.magar",
            "p_mute1" to "Selling my old scooter", "p_mute2" to "The scooter is still for sale")
        askWhy("Selling my old scooter")
        app.tap("Mute @hari.magar")
        app.waitFor("@hari.magar muted.")
        compose.waitUntil(30_000) { app.texts().none { "scooter" in it } && "hari.magar" in PeopleState.recsPrefs[me]?.get("muted_authors").toString() }
        app.waitFor("Bus fares unchanged this month")
        app.tap("Undo")
        app.waitFor("The scooter is still for sale")
        compose.waitUntil(30_000) { app.texts(); PeopleState.recsPrefs[me]?.get("muted_authors").toString() == "[]" }
    }

    @Test fun notInterestedInAPostKeepsItOutOfMyFeed() {
        openFeedOf("+9779856000045", "+9779856000046", "win.big",
            "p_notint1" to "Win a free phone, click here", "p_notint2" to "Market closes early on Saturday")
        askWhy("Win a free phone, click here")
        app.tap("Not interested")
        app.waitFor("Got it. You'll see less like this.")
        compose.waitUntil(30_000) { app.texts().none { it == "Win a free phone, click here" } }
        // Opened again, the feed comes without it.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        compose.waitForIdle()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("Market closes early on Saturday", 30_000)
        assertTrue(app.texts().none { it == "Win a free phone, click here" })
    }

    @Test fun moreLikeThisPost() {
        val me = openFeedOf("+9779856000047", "+9779856000048", "trail.news", "p_more" to "New trail maps for Langtang")
        askWhy("New trail maps for Langtang")
        app.tap("More like this")
        app.waitFor("Thanks. You'll see more like this.")
        compose.waitUntil(30_000) { app.texts(); PeopleState.feedback[me].orEmpty().any { "\"more_like\"" in it.toString() && "\"post:p_more\"" in it.toString() } }
        assertTrue(app.texts().contains("New trail maps for Langtang"))
    }

    /** Signs in a new user, beside an author with [handle] whose [posts] (id to text) top the feed, and opens the feed; my id. */
    private fun openFeedOf(authorPhone: String, myPhone: String, handle: String, vararg posts: Pair<String, String>): String {
        val (author, _) = app.storeSession(authorPhone)
        app.backend.users[author] = buildJsonObject { put("user_id", author); put("display_name", "Member $handle"); put("handle", handle) }
        val (me, _) = app.storeSession(myPhone)
        posts.forEach { (id, body) -> StatusState.posts.add(0, StatusPostRow(id, author, body, System.currentTimeMillis())) }
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor(posts.first().second, 60_000)
        return me
    }

    /** "Why am I seeing this?" from the menu of the post showing [body]: the nearest menu above its text. */
    private fun askWhy(body: String) {
        compose.openPostMenu(body)
        app.tap("Why am I seeing this?")
        app.waitFor("More like this")
    }

    private fun hidden(me: String) = PeopleState.recsPrefs[me]?.get("hidden_topics").toString()
}

/** Following a topic from the feed's Topics to follow, in a test process of its own (the suggestions stay cached for a while). */
@RunWith(RobolectricTestRunner::class)
class StatusTopicsToFollowTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun followATopicFromTopicsToFollow() {
        val (other, _) = app.storeSession("+9779856000049")
        val (me, _) = app.storeSession("+9779856000050")
        StatusState.posts.add(0, StatusPostRow("p_topic", other, "Seed prices fall this season #farming", System.currentTimeMillis()))
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("In 1 post", 60_000)
        compose.onNode(hasContentDescription("Follow #farming") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { app.texts(); PeopleState.recsPrefs[me]?.get("topics").toString() == "[\"farming\"]" }
        compose.onNode(hasContentDescription("Following #farming")).assertExists()
    }
}

/** Reporting someone's post from its menu, in a test process of its own (as the menu's other tests). */
@RunWith(RobolectricTestRunner::class)
class StatusReportTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    // On the default screen: on a taller one the report sheet never lets Compose go idle (as MarketReportTest's). With no
    // one to suggest under People to follow, the post is in view.
    @Test fun reportAPostFromItsMenu() {
        val (other, _) = app.storeSession("+9779856000051")
        val (me, _) = app.storeSession("+9779856000052")
        StatusState.posts.add(0, StatusPostRow("p_report", other, "Buy followers cheap, message me", System.currentTimeMillis()))
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.waitFor("Buy followers cheap, message me", 60_000)
        compose.openPostMenu("Buy followers cheap, message me")
        app.tap("Report")
        app.waitFor("Spam")
        app.tap("Spam")
        app.tap("Send report")
        compose.waitUntil(30_000) {
            app.backend.chats.reports.any { r -> listOf("reporter" to me, "kind" to "post", "id" to "p_report", "reason" to "spam").all { (k, v) -> (r[k] as? JsonPrimitive)?.content == v } }
        }
    }
}

/** Opens the menu of the post showing [body]: the nearest "More" above its text. */
private fun ComposeTestRule.openPostMenu(body: String) {
    val top = onNode(hasText(body)).fetchSemanticsNode().boundsInRoot.top
    val more = onAllNodesWithContentDescription("More").fetchSemanticsNodes().filter { it.boundsInRoot.top < top }.maxBy { it.boundsInRoot.top }
    onNode(SemanticsMatcher("the post's menu") { it.id == more.id }).performSemanticsAction(SemanticsActions.OnClick)
}

/** Starts the app on the status feed and waits until it shows [shows]. */
internal fun App.openFeed(shows: String) {
    start()
    scenario.onActivity { it.router.go(Screen.Status) }
    waitFor(shows, 60_000)
}
