package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Workspace: start a document from a template; it opens and is listed afterwards. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun startADocumentFromATemplate() {
        app.storeSession("+9779801000013")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget")
        app.tap("Monthly budget")
        compose.waitUntil(10_000) { app.router.screen == Screen.WorkspaceDoc }
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Edited ")
    }

    @Test fun recordALoanInLending() {
        app.storeSession("+9779807000003")
        app.start()
        app.scenario.onActivity { it.router.openLoans() }
        app.waitFor("Record a loan")
        app.tap("Record a loan")
        app.waitFor("Save loan")
        app.type("0", "Ram")
        app.type("1", "5000")
        app.tap("Save loan")
        compose.waitUntil(10_000) { app.texts().none { "Save loan" in it } }
        app.waitFor("Ram")
    }
}
