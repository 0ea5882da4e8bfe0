/*
 * Seeds the signed-in account's stored preferences with Nepali and starts the app, then waits for
 * the process-wide language to follow. It then changes the language on the device and waits for
 * the backend's stored preferences to hold the new code.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.core.AppLanguage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app language follows the account and syncs back to it. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun languageFollowsTheAccountAndChangesSyncBack() {
        val (userId, _) = app.storeSession("+9779801000004")
        // The preference's set time is a minute after the test's clock, so it is later than the
        // moment the app starts.
        app.backend.prefs[userId] = JsonObject(mapOf("lang" to JsonPrimitive("ne"),
            "lang_set_ms" to JsonPrimitive(System.currentTimeMillis() + 60_000)))
        app.start()
        compose.waitUntil(60_000) { AppLanguage.lang == "ne" }
        app.scenario.onActivity { AppLanguage.set(it, "hi") }
        compose.waitUntil(60_000) { app.backend.prefs[userId]?.get("lang")?.jsonPrimitive?.content == "hi" }
    }
}
