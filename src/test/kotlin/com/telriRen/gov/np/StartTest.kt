package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    val backend = TestBackend.backend
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    @Test fun newUserSeesWelcome() {
        val texts = app.texts()
        assertTrue(texts.toString(), "Sign in with DTLAuth" in texts)
    }
}
