/*
 * Runs four end-to-end checks of the workspace home under Robolectric. Each starts from a stored
 * session, opens the workspace through the activity's router and waits for its content. Deleting
 * goes through the row's content description and a confirmation dialog, and is then checked both
 * on screen and through WorkspaceApi. The card tests seed data or just tap, then poll
 * router.screen for the destination.
 */
package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.telriRen.gov.np.workspace.Block
import com.telriRen.gov.np.workspace.DocWrite
import com.telriRen.gov.np.workspace.LoansApi
import com.telriRen.gov.np.workspace.WorkspaceApi
import com.telriRen.gov.np.workspace.blockId
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Workspace home, in a process of its own: delete a document, open DigiBot from the top bar, the Lending and SMS spends cards. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceHomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Scroll the workspace home until a text containing [text] is on screen (the list loads on another thread). */
    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        // The list is the node with a vertical scroll range; runCatching turns a list not yet
        // composed, or a text not yet loaded, into false, so waitUntil keeps retrying for up to 30
        // s.
        runCatching { compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun deleteADocument() {
        app.storeSession("+9779826000040")
        app.start()
        // Created through the API rather than the screen, so only the delete is driven through the
        // UI.
        runBlocking { WorkspaceApi.createDoc(DocWrite("Old shopping list", "doc", listOf(Block.Paragraph(blockId(), "Rice, dal")), emptyList())) }
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget", 60_000)
        scrollTo("Old shopping list")
        compose.onNodeWithContentDescription("Delete Old shopping list").performClick()
        app.waitFor("Delete \"Old shopping list\"?")
        app.tap("Delete")
        // Both the screen and the server list are checked: the row vanishing alone would not show
        // that the deletion reached the backend.
        compose.waitUntil(30_000) { app.texts().none { it == "Old shopping list" } }
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.listDocs() }.docs.none { it.title == "Old shopping list" } }
    }

    @Test fun openDigiBotFromTheWorkspaceBar() {
        app.storeSession("+9779826000041")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget", 60_000)
        compose.onNodeWithContentDescription("Chat with DigiBot").performClick()
        compose.waitUntil(30_000) { app.router.screen == Screen.DigiBot }
        app.waitFor("Hi, I'm DigiBot")
    }

    @Test fun theLendingCardShowsWhatIsOwedAndOpensLending() {
        val (_, tok) = app.storeSession("+9779826000042")
        // asUser makes this call with this user's token before the app starts; 250_000 paisa is
        // the 2,500 rupees the card must show.
        asUser(tok) { LoansApi.create("lent", null, "Hari Thapa", 250_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString()) }
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("2,500 to receive", 60_000)
        app.tap("Lending & borrowing")
        compose.waitUntil(30_000) { app.router.screen == Screen.Loans }
        app.waitFor("To receive", 30_000)
    }

    @Test fun theSmsSpendsCardOpensSmsSpends() {
        app.storeSession("+9779826000043")
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("SMS spends", 60_000)
        app.tap("SMS spends")
        compose.waitUntil(30_000) { app.router.screen == Screen.SmsImport }
        app.waitFor("Turn on")
    }
}
