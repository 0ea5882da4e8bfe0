package com.telriRen.gov.np

import backend.PeopleState
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Rule
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The status feed: post a status and see it in the feed; feed preferences saved from Settings. The
 * preferences loaded on the network thread under the rule's default dispatcher sometimes never showed
 * (in CI): here the screens' coroutines run on the main thread, as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // An earlier test's activity left running keeps Compose from settling in the next.
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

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
}
