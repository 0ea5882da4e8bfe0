package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.chats
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings: the privacy dialog saves who may message me. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")   // a tall screen, so the Settings list shows its privacy rows
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun privacyWhoCanMessageMeIsSaved() {
        val (me, _) = app.storeSession("+9779828000001")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        app.waitFor("Online status", 60_000)
        app.tap("Privacy")
        app.waitFor("Connections only", 30_000)
        app.tap("Anyone")
        compose.waitUntil(30_000) { app.backend.chats.privacy[me]?.get("dm_policy")?.jsonPrimitive?.content == "anyone" }
    }
}
