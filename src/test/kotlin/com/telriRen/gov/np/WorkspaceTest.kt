package com.telriRen.gov.np

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.telriRen.gov.np.workspace.LoansApi
import com.telriRen.gov.np.workspace.WorkspaceApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Workspace: start a document from a template; it opens and is listed afterwards; record a loan (to a name, or to someone on the app); Add expense from Home. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Close this test's activity, so it doesn't stay behind (still composing) under the next test's. */
    @After fun closeTheApp() = app.scenario.close()

    /** Scroll the workspace home until a text containing [text] is on screen (the list loads on another thread). */
    private fun scrollTo(text: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun startADocumentFromATemplate() {
        app.storeSession("+9779801000013")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget")
        app.tap("Monthly budget")
        compose.waitUntil(10_000) { app.router.screen == Screen.WorkspaceDoc }
        app.scenario.onActivity { it.router.openWorkspace() }
        scrollTo("Edited ")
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

    @Test fun recordALoanToSomeoneFoundOnTheApp() {
        val (them, theirTok) = app.storeSession("+9779846000010")
        app.backend.users[them] = buildJsonObject { put("user_id", them); put("display_name", "Sarita Bhattarai"); put("created_at_ms", 1L) }
        app.storeSession("+9779846000011")
        app.start()
        app.scenario.onActivity { it.router.openLoans() }
        app.waitFor("Record a loan")
        app.tap("Record a loan")
        app.waitFor("Save loan")
        app.type("0", "Sarita")
        app.waitFor("Sarita Bhattarai", 15_000)
        app.tap("Sarita Bhattarai")
        app.waitFor("They will be asked to acknowledge")
        app.type("0", "1500")
        app.tap("Save loan")
        // Saved (the form closes) before the stand-in is asked as her: asUser swaps the app's token.
        // The form, not only its button: while saving, the button shows a spinner in place of "Save loan".
        compose.waitUntil(30_000) { app.texts().none { "They will be asked to acknowledge" in it } }
        // The loan waits for her acknowledgement on her side.
        compose.waitUntil(30_000) { asUser(theirTok) { LoansApi.list("borrowed") }.loans.any { it.amountPaisa == 150_000L && it.status == "pending_ack" } }
    }

    @Test fun editTheTitleOfADocumentAndItAutosaves() {
        app.storeSession("+9779816000001")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget")
        // Blank is the last template card: scroll the strip to it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Blank"))
        app.tap("Blank")
        compose.waitUntil(10_000) { app.router.screen == Screen.WorkspaceDoc }
        app.waitFor("Add a block")
        app.type("", "Trip to Pokhara")
        app.waitFor("Editing")
        // The editor saves once typing has paused for 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("Saved")
        app.scenario.onActivity { it.router.openWorkspace() }
        scrollTo("Trip to Pokhara")
    }

    @Test fun addExpenseFromHomeOpensTheOneExpenseTracker() {
        app.storeSession("+9779826000044")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Add expense", 30_000)
        app.tap("Add expense")
        app.waitFor("[Expense tracker]", 30_000)
        // A second time, the same document opens again rather than a new one.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Add expense", 30_000)
        app.tap("Add expense")
        app.waitFor("[Expense tracker]", 30_000)
        assertEquals(1, runBlocking { WorkspaceApi.listDocs() }.docs.count { it.title == "Expense tracker" })
    }
}

/** The Home's Lending and DigiBot shortcuts, in a process of their own: the Home loads the workspace's documents, which stay cached for the next test's user. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceShortcutsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun theHomeShortcutsOpenLendingAndDigiBot() {
        app.storeSession("+9779846000080")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Add expense", 30_000)
        app.tap("Lending")
        compose.waitUntil(30_000) { app.router.screen == Screen.Loans }
        app.waitFor("Record a loan", 30_000)
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Add expense", 30_000)
        app.tap("DigiBot")
        compose.waitUntil(30_000) { app.router.screen == Screen.DigiBot }
        app.waitFor("Spent Rs 450 on lunch", 30_000)
    }
}
