package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.PeopleState
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.After
import org.junit.Rule
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status feed: post a status and see it in the feed; feed preferences saved from Settings. */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    // An earlier test's activity left running keeps Compose from settling in the next.
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun postAStatusAndSeeItInTheFeed() {
        app.storeSession("+9779801000011")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Status) }
        app.type("", "Road to Pokhara is open again")
        app.tap("Post")
        app.waitFor("Road to Pokhara is open again")
        compose.waitUntil(10_000) { app.texts().count { it == "Road to Pokhara is open again" } == 1 && app.texts().none { it == "[Road to Pokhara is open again]" } }
    }


    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun feedPreferencesStartOnFollowingAndMyCityAreSaved() {
        val (me, _) = app.storeSession("+9779856000002")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Feed preferences", 60_000)
        app.tapUntil("Feed preferences", "Start on Following")
        app.tap("Start on Following")
        compose.waitUntil(30_000) { (PeopleState.recsPrefs[me]?.get("default_tab") as? JsonPrimitive)?.content == "following" }
        scrollTo("Show what's popular in my city")
        app.tap("Show what's popular in my city")
        compose.waitUntil(30_000) { (PeopleState.recsPrefs[me]?.get("city_opt_in") as? JsonPrimitive)?.content == "true" }
        scrollTo("Choose a city")
        app.tap("Choose a city")
        app.tap("Pokhara")
        compose.waitUntil(30_000) { (PeopleState.recsPrefs[me]?.get("city") as? JsonPrimitive)?.content == "Pokhara" }
    }

    /** Scroll the feed-preferences list (the one showing the start tab) until the row holding [text] is laid out. */
    private fun scrollTo(text: String) {
        compose.onAllNodes(hasScrollToNodeAction() and hasAnyDescendant(hasText("Start on Following")))[0].performScrollToNode(hasText(text, substring = true))
        compose.waitForIdle()
    }
}
