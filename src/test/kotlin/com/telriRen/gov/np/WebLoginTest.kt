/*
 * Drives a web-portal sign-in approval end to end: a stored session starts the app, the fake
 * backend raises a login request, the phone taps Approve, and the backend's record is polled until
 * it reads approved.
 */
package com.telriRen.gov.np

import backend.chats
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Approving a web-portal sign-in from the phone. */
@RunWith(RobolectricTestRunner::class)
class WebLoginTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun webPortalSignInIsApprovedFromThePhone() {
        val (userId, _) = app.storeSession("+9779801000006")
        app.start()
        // Requests the login only once the backend holds a socket for this user, so the request
        // has a connection to reach the phone on.
        compose.waitUntil(60_000) { app.backend.chats.sockets[userId]?.isNotEmpty() == true }
        val rid = app.backend.requestWebLogin(userId, "127.0.0.1", "Firefox on Linux")
        app.waitFor("Approve")
        app.tap("Approve")
        compose.waitUntil(60_000) { app.backend.webLogins[rid]?.second == "approved" }
    }
}
