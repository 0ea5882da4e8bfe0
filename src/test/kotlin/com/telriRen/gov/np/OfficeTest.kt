package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Documents and the Office editor: a new document opens in the editor past the format check. */
@RunWith(RobolectricTestRunner::class)
class OfficeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun newDocumentOpensInTheEditor() {
        app.storeSession("+9779818000001")
        app.start()
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("New", 30_000)
        app.tap("New")
        app.waitFor("Document", 30_000)
        app.tap("Document")
        compose.waitUntil(30_000) { app.router.screen == Screen.OfficeEditor }
        app.waitFor("Loading DigiNepal Docs", 30_000)
        assertTrue(app.texts().none { "can't be opened here" in it })
        assertTrue(app.router.officeTarget?.name.orEmpty().endsWith(".docx"))
    }
}
