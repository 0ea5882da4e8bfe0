/*
 * Exercises the workspace document editor end to end. Each test signs in a fresh phone and opens
 * either a blank document through openBlank or one created up front with WorkspaceApi.createDoc.
 * It then acts on the document through the UI and reads it back from the server. Saves wait for a
 * pause, so after an edit the main looper is advanced a second before waiting for "Saved" and
 * polling getDoc until the stored blocks, title or add-ons match. Two tests swap Api.sessionToken
 * to another account's token to force a failure, then restore the owner's token and use Retry.
 */
package com.telriRen.gov.np

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.workspace.Block
import com.telriRen.gov.np.workspace.DocWrite
import com.telriRen.gov.np.workspace.blockId
import com.telriRen.gov.np.workspace.WorkspaceApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.time.LocalDate
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The doc editor: insert, move and delete blocks, turn on an add-on, Nepali numerals, and Ask DigiBot inside a document. */
@RunWith(RobolectricTestRunner::class)
class DocEditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Close this test's activity, so it doesn't stay behind (still composing) under the next test's. */
    @After fun closeTheApp() = app.scenario.close()

    /** From the workspace home, start a blank document and wait for the editor. */
    private fun openBlank() {
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget", 60_000)
        // The same sideways template row as on the workspace home: it is scrolled to "Blank"
        // before tapping.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Blank"))
        app.tap("Blank")
        // Waits for the router to reach the editor before looking for the empty document's prompt.
        compose.waitUntil(30_000) { app.router.screen == Screen.WorkspaceDoc }
        app.waitFor("Add a block", 30_000)
    }

    @Test fun insertAChecklistBlock() {
        app.storeSession("+9779826000050")
        app.start()
        openBlank()
        app.tap("Add a block")
        app.waitFor("Checklist")
        app.tap("Checklist")
        // The editor saves once changes have paused for 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("Saved")
        val id = app.router.activeWorkspaceDocId!!
        // getDoc is called on every poll, so the check passes once the delayed save has reached
        // the server with a checklist block in it.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.getDoc(id) }.blocks.orEmpty().any { it is Block.Checklist } }
    }

    @Test fun turnOnTheExpensesAddOn() {
        app.storeSession("+9779826000051")
        app.start()
        openBlank()
        compose.onNodeWithContentDescription("More").performClick()
        app.tap("Add-ons")
        app.waitFor("Live blocks over your own money and tasks.")
        // Expenses is the first add-on of the sheet.
        compose.onAllNodes(isToggleable())[0].performClick()
        app.waitFor("All your entries", 30_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val id = app.router.activeWorkspaceDocId!!
        // The saved document must list exactly one add-on, expenses.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.getDoc(id) }.addonsEnabled == listOf("expenses") }
    }

    @Test fun askDigiBotInsideADocAndShowWhatItRecorded() {
        app.storeSession("+9779826000052")
        app.start()
        openBlank()
        app.tap("Ask DigiBot")
        app.waitFor("Spent Rs 450 on lunch", 30_000)
        app.tap("Spent Rs 450 on lunch")
        app.waitFor("Recorded Rs 450 spent on food.", 30_000)
        // This action is offered with DigiBot's reply. Its effect shows as the expenses block's
        // caption in the open document.
        app.tap("Show it in this document")
        app.waitFor("All your entries", 30_000)
    }

    @Test fun askDigiBotInsideADocToAddATaskAndShowIt() {
        app.storeSession("+9779826000053")
        app.start()
        openBlank()
        app.tap("Ask DigiBot")
        app.waitFor("Spent Rs 450 on lunch", 30_000)
        app.type("Ask DigiBot", "Add task: Call the plumber")
        compose.onNodeWithContentDescription("Send").performClick()
        app.waitFor("Added the task", 30_000)
        app.tap("Show it in this document")
        // The inserted Tasks block (tagged to this document) lists it; the chat only quotes it.
        compose.waitUntil(30_000) { "Call the plumber" in app.texts() }
    }

    @Test fun moveABlockUpAndDeleteAnother() {
        app.storeSession("+9779846000050")
        app.start()
        // Created on the server before opening, with two paragraphs in a known order, so later
        // moves and deletes can be checked by index.
        val id = runBlocking { WorkspaceApi.createDoc(DocWrite("Errands", "doc",
            listOf(Block.Paragraph(blockId(), "Buy rice"), Block.Paragraph(blockId(), "Pay the electricity bill")), emptyList())) }.id
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("[Errands]", 60_000)
        // The second block's options: move it up.
        compose.onAllNodesWithContentDescription("Block options. Long-press and drag to move.")[1].performTouchInput { click() }
        app.tap("Move up")
        // Now the second is "Buy rice": delete it.
        compose.onAllNodesWithContentDescription("Block options. Long-press and drag to move.")[1].performTouchInput { click() }
        app.tap("Delete block")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("Saved")
        // Every block here is a paragraph, so the cast holds. The server must end up with only the
        // paragraph that was kept.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.getDoc(id) }.blocks.orEmpty().map { (it as Block.Paragraph).text } == listOf("Pay the electricity bill") }
        // The screen must agree with the server: only one of the two texts is still shown.
        assertEquals(listOf("[Pay the electricity bill]"), app.texts().filter { "Buy rice" in it || "electricity" in it })
    }

    @Test fun aDocumentThatFailsToLoadOpensOnRetry() {
        // Two accounts are set up so their tokens can be swapped: otherTok for the failing load,
        // tok for the retry.
        val (_, otherTok) = app.storeSession("+9779846000072")
        val (_, tok) = app.storeSession("+9779846000073")
        app.start()
        // Created under the active session, the account whose token tok is restored before Retry.
        val id = runBlocking { WorkspaceApi.createDoc(DocWrite("Ward meeting notes", "doc", listOf(Block.Paragraph(blockId(), "Agenda")), emptyList())) }.id
        // Opened under another account's session, the document is not found.
        Api.sessionToken = otherTok
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("Retry", 60_000)
        // With the owner's token back in place, the load behind Retry can find the document.
        Api.sessionToken = tok
        app.tap("Retry")
        app.waitFor("[Ward meeting notes]", 30_000)
    }

    @Test fun editATextBlockAndItAutosaves() {
        app.storeSession("+9779846000077")
        app.start()
        val id = runBlocking { WorkspaceApi.createDoc(DocWrite("Shopping", "doc", listOf(Block.Paragraph(blockId(), "Buy rice")), emptyList())) }.id
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("[Buy rice]", 60_000)
        // The paragraph is reached through its current text and its new text extends it.
        app.type("Buy rice", "Buy rice and dal")
        // One second covers the editor's pause before it saves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("Saved")
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.getDoc(id) }.blocks.orEmpty().map { (it as Block.Paragraph).text } == listOf("Buy rice and dal") }
    }

    @Test fun aSaveThatFailedGoesThroughOnRetry() {
        val (_, otherTok) = app.storeSession("+9779846000078")
        val (_, tok) = app.storeSession("+9779846000079")
        app.start()
        // A single empty paragraph, so the only change this test makes is to the title.
        val id = runBlocking { WorkspaceApi.createDoc(DocWrite("Budget ideas", "doc", listOf(Block.Paragraph(blockId(), "")), emptyList())) }.id
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("[Budget ideas]", 60_000)
        // Sent under another account's session, the save is refused.
        Api.sessionToken = otherTok
        app.type("Budget ideas", "Budget ideas for Dashain")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The refused save leaves the editor showing its failure state, with a Retry action.
        app.waitFor("Not saved", 30_000)
        Api.sessionToken = tok
        app.tap("Retry")
        app.waitFor("Saved", 30_000)
        // The server title proves that the retried save carried the edit made while saving was
        // failing.
        assertEquals("Budget ideas for Dashain", runBlocking { WorkspaceApi.getDoc(id) }.title)
    }

    @Test fun dragABlockAboveTheOneBeforeIt() {
        app.storeSession("+9779846000082")
        app.start()
        val id = runBlocking { WorkspaceApi.createDoc(DocWrite("Chores", "doc",
            listOf(Block.Paragraph(blockId(), "Sweep the yard"), Block.Paragraph(blockId(), "Feed the goats")), emptyList())) }.id
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("[Chores]", 60_000)
        // Long-press the second block's handle and drag it up past the first.
        compose.onAllNodesWithContentDescription("Block options. Long-press and drag to move.")[1].performTouchInput {
            // The press is held past the long-press timeout to start a drag. Ten moves of 30 px
            // then carry the handle 300 px up, past the first block.
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(Offset(0f, -30f)) }
            up()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("Saved")
        // The server order is swapped, with the dragged block now first.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.getDoc(id) }.blocks.orEmpty().map { (it as Block.Paragraph).text } == listOf("Feed the goats", "Sweep the yard") }
        assertEquals(listOf("[Feed the goats]", "[Sweep the yard]"), app.texts().filter { "goats" in it || "yard" in it })
    }

    @Test fun showAmountsInNepaliNumerals() {
        val (_, tok) = app.storeSession("+9779846000051")
        // asUser adds the entry under tok's session before the app starts. 45_000 is expected to
        // show as 450, so amounts are passed in hundredths.
        asUser(tok) { WorkspaceApi.createEntry("expense", 45_000, "food", "Momo", LocalDate.now().toString(), null) }
        app.start()
        // The document holds one expenses add-on block with a default config and lists expenses as
        // enabled, so the seeded entry shows in it.
        val id = runBlocking { WorkspaceApi.createDoc(DocWrite("Spending", "doc", listOf(Block.Addon(blockId(), "expenses", com.telriRen.gov.np.workspace.AddonConfig())), listOf("expenses"))) }.id
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("[Spending]", 60_000)
        app.waitFor("Momo", 30_000)
        compose.onNodeWithContentDescription("More").performClick()
        // This More menu option switches numerals; the expected text is the same 450 amount in
        // Nepali digits.
        app.tap("१२३")
        app.waitFor("रु ४५०")
    }
}
