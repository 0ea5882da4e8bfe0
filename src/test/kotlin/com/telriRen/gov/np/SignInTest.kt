package com.telriRen.gov.np

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.AppLanguage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in and the session, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun newAccountRegistersProfileThenLandsOnHub() {
        val (userId, _) = app.storeSession("+9779801000001")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Profile) }
        app.type("0", "Sita Sharma"); app.type("1", "Ministry of Health"); app.type("2", "Officer")
        app.type("3", "Sita@Health.gov.np")
        app.tap("Continue")
        app.waitFor("Welcome, Sita Sharma")
        assertEquals("sita@health.gov.np", app.backend.users.getValue(userId)["email"]!!.jsonPrimitive.content)
        app.tap("Continue")
        assertEquals(Screen.Hub, app.router.screen)
    }

    @Test fun savedSessionIsRestoredAtLaunch() {
        val (userId, token) = app.storeSession("+9779801000002")
        app.start()
        assertEquals(Screen.Hub, app.router.screen)
        assertEquals(userId, app.router.userId)
        assertEquals(token, Api.sessionToken)
    }

    @Test fun sessionTheServerRejectsIsDroppedBackToWelcome() {
        app.storeSession("+9779801000003")
        app.backend.sessions.clear()
        app.start()
        // The language sync at start gets 401, which clears the session.
        compose.waitUntil(10_000) { app.router.screen == Screen.Welcome }
        assertEquals("", app.router.userId)
        assertEquals(null, app.ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE).getString("userId", null))
    }

    @Test fun languageFollowsTheAccountAndChangesSyncBack() {
        val (userId, _) = app.storeSession("+9779801000004")
        app.backend.prefs[userId] = JsonObject(mapOf("lang" to JsonPrimitive("ne"),
            "lang_set_ms" to JsonPrimitive(System.currentTimeMillis() + 60_000)))
        app.start()
        compose.waitUntil(10_000) { AppLanguage.lang == "ne" }
        app.scenario.onActivity { AppLanguage.set(it, "hi") }
        compose.waitUntil(10_000) { app.backend.prefs[userId]?.get("lang")?.jsonPrimitive?.content == "hi" }
    }
}
