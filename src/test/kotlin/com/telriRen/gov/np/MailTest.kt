package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mail: activate the mailbox, then see it. */
@RunWith(RobolectricTestRunner::class)
class MailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun activateMailAndOpenTheInbox() {
        app.storeSession("+9779801000012")
        app.start()
        app.scenario.onActivity { it.router.openMail() }
        app.waitFor("Claim ")
        app.tap("Claim ")
        compose.waitUntil(10_000) { com.telriRen.gov.np.mail.MailRepo.account?.activated == true }
        app.waitFor("Inbox")
    }
}
