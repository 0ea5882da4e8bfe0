/*
 * Runs sign-in and session handling through the app against the backend's in-memory state. It
 * covers the phone code flow, the Terms of Use link, profile registration, sign-out, and restoring
 * or dropping a saved session at launch. Session state is checked in three places: the router,
 * Api.sessionToken and the userId in the "diginpl" shared preferences.
 */
package com.telriRen.gov.np

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.telriRen.gov.np.core.Api
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode

/** Sign-in and the session, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun phoneCodeSignsInAndWrongCodeIsRefused() {
        app.start()
        app.tap("Sign in with DTLAuth")
        compose.mainClock.advanceTimeBy(300)       // the screen's autofocus, as a person would wait for it
        app.tap("Send code")                       // an empty number sends nothing
        // No code is stored under the bare prefix, so the empty submit reached no code sending.
        assertEquals(null, app.backend.otpCodes["+977"])
        app.type("", "9801000010")
        app.tap("Send code")
        compose.waitUntil(60_000) { app.backend.otpCodes.containsKey("+9779801000010") }
        app.waitFor("Enter verification code")
        val code = app.backend.otpCodes.getValue("+9779801000010")
        // Picks a code that can't be the real one: if the real code is 000000 it types 111111,
        // otherwise 000000.
        app.type("", if (code == "000000") "111111" else "000000")
        app.tap("Verify")
        app.waitFor("Code didn't match")
        app.type("", code)
        app.tap("Verify")
        // A new account goes on to its profile.
        compose.waitUntil(60_000) { app.router.screen == Screen.Profile }
        // Finds the token whose session maps to the router's userId and checks the router holds
        // it. single() fails if more than one session maps to that user.
        assertEquals(app.backend.sessions.keys.single { app.backend.sessions[it] == app.router.userId }, app.router.sessionToken)
    }

    @Test fun theTermsOfUseOpenFromTheSignInScreen() {
        app.start()
        app.tap("Sign in with DTLAuth")
        app.waitFor("Terms of Use")
        app.tap("Terms of Use")
        app.scenario.onActivity { a ->
            val opened = org.robolectric.Shadows.shadowOf(a).nextStartedActivity
            assertEquals(com.telriRen.gov.np.browser.BrowserActivity::class.java.name, opened.component?.className)
            assertEquals("https://portal.example/terms", opened.getStringExtra("url"))
        }
    }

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
        // The second Continue, on the welcome screen, takes the user to Screen.Hub.
        assertEquals(Screen.Hub, app.router.screen)
    }

    @Test fun signOutFromSettingsReturnsToWelcome() {
        app.storeSession("+9779801000009")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Sign out"))
        app.tap("Sign out")
        // The row and the dialog's confirm share the label, and onLast picks the newest node, the
        // confirm.
        compose.onAllNodes(hasText("Sign out"), useUnmergedTree = true).onLast().performClick()   // the dialog's confirm
        compose.waitUntil(60_000) { app.router.screen == Screen.Welcome }
        assertEquals(null, Api.sessionToken)
        // Sign-out must clear both the in-memory token and the saved userId, or the next launch
        // would restore the session.
        assertEquals(null, app.ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE).getString("userId", null))
    }

    @Test fun savedSessionIsRestoredAtLaunch() {
        val (userId, token) = app.storeSession("+9779801000002")
        app.start()
        // The check runs right after start with no wait, so the saved session must be applied
        // during startup.
        assertEquals(Screen.Hub, app.router.screen)
        assertEquals(userId, app.router.userId)
        assertEquals(token, Api.sessionToken)
    }

    @Test fun sessionTheServerRejectsIsDroppedBackToWelcome() {
        app.storeSession("+9779801000003")
        // Clearing the backend's sessions makes the stored token unknown to the server.
        app.backend.sessions.clear()
        app.start()
        // The language sync at start gets 401, which clears the session.
        compose.waitUntil(60_000) { app.router.screen == Screen.Welcome }
        // A dropped session leaves the router's userId as an empty string, not null.
        assertEquals("", app.router.userId)
        assertEquals(null, app.ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE).getString("userId", null))
    }

}
