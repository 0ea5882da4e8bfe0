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

    @Test fun editTheTitleOfADocumentAndItAutosaves() {
        app.storeSession("+9779807000001")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Blank")
        app.tap("Blank")
        compose.waitUntil(10_000) { app.router.screen == Screen.WorkspaceDoc }
        app.waitFor("Add a block")
        app.type("", "Trip to Pokhara")
        app.waitFor("Editing")
        app.waitFor("Saved")
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Trip to Pokhara")
    }

    @Test fun digiBotRecordsASpendAndUndoesIt() {
        app.storeSession("+9779807000002")
        app.start()
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Spent Rs 450 on lunch")
        app.tap("Spent Rs 450 on lunch")
        app.waitFor("Recorded Rs 450 spent on food.")
        app.waitFor("Undo")
        app.tap("Undo")
        app.waitFor("Undone.")
    }
}
