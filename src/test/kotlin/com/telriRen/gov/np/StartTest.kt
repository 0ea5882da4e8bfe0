/*
 * Launches the app with no stored session and expects the welcome screen's sign-in text.
 */
package com.telriRen.gov.np

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun newUserSeesWelcome() {
        val texts = app.start().texts()
        // Passing the text list as the message shows what was on screen when the check fails.
        assertTrue(texts.toString(), "Sign in with DTLAuth" in texts)
    }
}
