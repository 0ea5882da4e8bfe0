package com.telriRen.gov.np

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.semantics.getOrNull
import com.telriRen.gov.np.workspace.AddonConfig
import com.telriRen.gov.np.workspace.Block
import com.telriRen.gov.np.workspace.DocWrite
import com.telriRen.gov.np.workspace.LoansApi
import com.telriRen.gov.np.workspace.WorkspaceApi
import com.telriRen.gov.np.workspace.blockId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/** The add-on blocks inside a document: add, edit, delete and export expenses, budget limits, the summary (and its lending figures), tasks and the loans block, through the doc editor. */
@RunWith(RobolectricTestRunner::class)
class AddonBlocksTest {
    /**
     * An empty rule, because App launches the activity itself through ActivityScenario in start().
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Wraps the rule to give the tests text-based tap, type, wait and read helpers; App.backend is
     * shared by every test in the run.
     */
    private val app = App(compose)

    /** Close this test's activity, so its windows (dialogs, sheets) don't stay behind as roots of the next test. */
    @After fun closeTheApp() = app.scenario.close()

    /** From the workspace home, start a document from the template titled [template] and wait for the editor. */
    private fun startFromTemplate(template: String) {
        // openWorkspace with no id opens the workspace home rather than a document.
        app.scenario.onActivity { it.router.openWorkspace() }
        // "Monthly budget" is a template title, so seeing it means the home and its template row
        // have loaded.
        app.waitFor("Monthly budget", 60_000)
        // Templates sit in a horizontal scroller; it is found as the node with a horizontal scroll
        // range and scrolled until the wanted title is laid out.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText(template))
        app.tapUntil(template, "[$template]")   // in CI a tap once left the home showing
    }

    /** An expense of this month, recorded on another phone of the signed-in account. */
    private fun spent(token: String, rupees: Long, category: String, note: String) = asUser(token) {
        WorkspaceApi.createEntry("expense", rupees * 100, category, note, LocalDate.now().toString(), null)
    }

    /** Press the button showing [text]; the editor's "Ask DigiBot" button floats over the list's bottom edge, where a scrolled-to button lands, so a touch there would reach it instead. */
    private fun press(text: String) {
        val nodes = compose.onAllNodes(hasText(text) and hasClickAction())
        compose.waitUntil(30_000) { nodes.fetchSemanticsNodes().isNotEmpty() }   // some show only once the block's data is in
        nodes[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Scroll the editor on by [px], so what was just scrolled to stands clear of the floating "Ask DigiBot" button. */
    private fun lift(px: Float = 400f) {
        // ScrollBy takes (x, y), so only the vertical scroller moves, by px pixels downward.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, px) }
        compose.waitForIdle()
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun quickAddAnExpenseWithACategoryChip() {
        // Only the token is needed later, so storeSession's returned pair is discarded here.
        app.storeSession("+979843000001")
        app.start()
        startFromTemplate("Expense tracker")
        app.scrollTo("What for?")
        // The note field (found by its hint) and the amount field just above it.
        val fields = compose.onAllNodes(hasSetTextAction())
        // The hint shows up as the node's Text, so the note field is the first settable field
        // whose text contains it; without a match at would be -1.
        val at = fields.fetchSemanticsNodes().indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { "What for?" in it.text } == true }
        fields[at].performTextReplacement("Taxi home")
        fields[at - 1].performTextReplacement("450")
        app.tap("Transport")
        press("Add")
        // Waiting until "saving…" is gone means the save round trip has finished before the
        // backend is read.
        compose.waitUntil(30_000) { app.texts().let { t -> t.any { it == "Taxi home" } && t.none { it == "saving…" } } }
        // single() also asserts that exactly one expense was created: 450 rupees is stored as
        // 45_000 paisa under the lower-case category "transport".
        val e = runBlocking { WorkspaceApi.entries("expense", null, null, null, null) }.single()
        assertEquals(listOf("Taxi home", "transport", 45_000L), listOf(e.note, e.category, e.amountPaisa))
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun deleteAnExpenseBySwipingLeft() {
        val (_, tok) = app.storeSession("+979843000002")
        // Seeds 120 rupees (12_000 paisa) through the API, as another phone would.
        spent(tok, 120, "food", "Tea and biscuits")
        app.start()
        startFromTemplate("Expense tracker")
        app.scrollTo("Tea and biscuits")
        lift()
        // The swipe goes to the first clickable node containing the note, the entry's row; lift()
        // first keeps it clear of the floating button.
        compose.onAllNodes(hasText("Tea and biscuits", substring = true) and hasClickAction())[0].performTouchInput { swipeLeft() }
        app.waitFor("Delete this entry?")
        // Taps the confirm button by its exact label in the delete dialog.
        app.tap("हटाउँ")
        // Checks the backend first, so the entry is known to be deleted rather than just hidden on
        // screen.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.entries("expense", null, null, null, null) }.isEmpty() }
        compose.waitUntil(30_000) { app.texts().none { it == "Tea and biscuits" } }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun addABudgetLimitAndRemoveIt() {
        app.storeSession("+979843000003")
        app.start()
        startFromTemplate("Monthly budget")
        app.scrollTo("Monthly limits by category")
        app.waitFor("No limits yet")   // the block's first load is in: one landing after the save would show the month without the limit
        press("Limit")
        app.waitFor("Only this month")
        app.tap("Food")
        compose.onNode(hasSetTextAction() and hasText("15000", substring = true)).performTextReplacement("8000")   // the field by its hint
        press("Save")
        app.waitFor("left · 0%")
        // An ISO date's first seven characters are year and month (yyyy-MM), the key summary
        // takes.
        val month = LocalDate.now().toString().take(7)
        // 8000 rupees typed is 800_000 paisa, stored under "food".
        assertEquals(800_000L, runBlocking { WorkspaceApi.summary(month) }.budgets.single { it.category == "food" }.limitPaisa)
        compose.onNodeWithContentDescription("Edit Food limit").performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Remove")
        press("Remove")
        app.waitFor("No limits yet")
        // Removing the limit must also clear it on the backend, not just show the empty state.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.summary(month) }.budgets.isEmpty() }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun changeARecurringLimitForThisMonthOnly() {
        val (_, tok) = app.storeSession("+9779846000081")
        // Seeds a food limit of 500_000 paisa; the field below then holds 5000 rupees.
        asUser(tok) { WorkspaceApi.saveBudget("food", 500_000, null) }
        app.start()
        startFromTemplate("Monthly budget")
        app.scrollTo("Monthly limits by category")
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Edit Food limit").fetchSemanticsNodes().isNotEmpty() }   // the limits load after the block shows
        compose.onNodeWithContentDescription("Edit Food limit").performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Only this month")
        compose.onNode(hasSetTextAction() and hasText("5000", substring = true)).performTextReplacement("6000")
        app.tap("Only this month")
        press("Save")
        compose.waitUntil(30_000) { app.texts().any { it == "this month" } }
        val month = LocalDate.now().toString().take(7)
        val next = LocalDate.now().plusMonths(1).toString().take(7)
        assertEquals(600_000L, runBlocking { WorkspaceApi.summary(month) }.budgets.single { it.category == "food" }.limitPaisa)
        // The next month still has the old 500_000, so "Only this month" changed the current month
        // alone.
        assertEquals(500_000L, runBlocking { WorkspaceApi.summary(next) }.budgets.single { it.category == "food" }.limitPaisa)
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun showOnlyOneCategoryOfExpenses() {
        val (_, tok) = app.storeSession("+9779846000083")
        spent(tok, 200, "food", "Momo")
        spent(tok, 350, "transport", "Taxi home")
        app.start()
        startFromTemplate("Expense tracker")
        app.scrollTo("Momo")
        // The filter chips stand beside "All".
        compose.onNode(hasClickAction() and hasText("Transport") and hasAnySibling(hasText("All"))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { app.texts().let { t -> t.none { it == "Momo" } && t.any { it == "Taxi home" } } }
    }

    @Test fun theIncomeBlockShowsWhatWasSavedThisMonth() {
        val (_, tok) = app.storeSession("+9779846000084")
        spent(tok, 15_000, "rent", "Room rent")
        val id = asUser(tok) {
            WorkspaceApi.createEntry("income", 6_000_000, "salary", "December salary", LocalDate.now().toString(), null)
            // asUser returns its block's last value, here the created doc, whose id is opened
            // below.
            WorkspaceApi.createDoc(DocWrite("Earnings", "doc", listOf(Block.Addon(blockId(), "income", AddonConfig())), listOf("income")))
        }.id
        app.start()
        app.scenario.onActivity { it.router.openWorkspace(id) }
        // texts() wraps editable text in brackets, so "[Earnings]" is the title field of the
        // opened document.
        app.waitFor("[Earnings]", 60_000)
        app.scrollTo("December salary")
        // Income less spending: Rs 60,000 - Rs 15,000.
        compose.waitUntil(30_000) { app.texts().any { it.startsWith("Saved ") && "45" in it } }
    }

    @Test fun editAnExpense() {
        val (_, tok) = app.storeSession("+9779826000031")
        spent(tok, 300, "transport", "Taxi to office")
        app.start()
        startFromTemplate("Expense tracker")
        app.scrollTo("Taxi to office")
        app.tap("Taxi to office")
        app.waitFor("Edit expense")
        app.type("Taxi to office", "Bus to office")
        app.tap("Save")
        compose.waitUntil(30_000) { app.texts().any { it == "Bus to office" } }
        // The backend is polled as well, since the screen can show the new note before the edit is
        // saved.
        compose.waitUntil(30_000) { runBlocking { WorkspaceApi.entries("expense", null, null, null, null) }.single().note == "Bus to office" }
    }

    @Test fun exportTheExpensesAsCsv() {
        val (_, tok) = app.storeSession("+9779826000033")
        spent(tok, 800, "shopping", "Shoes")
        app.start()
        startFromTemplate("Expense tracker")
        app.scrollTo("Shoes")
        compose.onNodeWithContentDescription("Export CSV").performClick()
        compose.waitForIdle()
        // The export should start a share chooser; Robolectric records it instead of showing it.
        val chooser = shadowOf(app.ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent carries the
        // CSV's MIME type.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", send.type)
    }

    @Test fun theSummaryShowsTheMonthsSpending() {
        val (_, tok) = app.storeSession("+9779826000035")
        spent(tok, 1_200, "rent", "Room rent")
        app.start()
        startFromTemplate("Monthly budget")
        app.scrollTo("at a glance")
        app.waitFor("Top category")
        // The summary shows the category label "Rent" for the stored key "rent", once the month's
        // data has loaded.
        compose.waitUntil(30_000) { app.texts().any { it == "Rent" } }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun theSummaryShowsWhatIsOwedAndOpensLending() {
        val (_, tok) = app.storeSession("+9779846000060")
        // Seeds money lent to a contact, 300_000 paisa, so the summary has an amount owed to show.
        asUser(tok) { LoansApi.create("lent", null, "Mohan Karki", 300_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString()) }
        app.start()
        startFromTemplate("Monthly budget")
        app.scrollTo("Owed to you")
        // A shorter lift than the default, so the "Owed to you" row is still on screen when
        // pressed.
        lift(200f)
        press("Owed to you")
        // The router's current screen proves the tap navigated to the lending screen, not just
        // redrew the summary.
        compose.waitUntil(30_000) { app.router.screen == Screen.Loans }
        app.waitFor("To receive", 30_000)
    }

    @Test fun pickAnotherMonthToSeeItsExpenses() {
        val (_, tok) = app.storeSession("+9779846000074")
        // The expense is dated a month back, so the current month's list won't show it until that
        // month is picked.
        val lastMonth = LocalDate.now().minusMonths(1)
        asUser(tok) { WorkspaceApi.createEntry("expense", 90_000, "transport", "Bus pass", lastMonth.toString(), null) }
        app.start()
        startFromTemplate("Expense tracker")
        // The month picker's label format, fixed to English so month names match whatever the
        // default locale is.
        val label = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)
        app.scrollTo(LocalDate.now().format(label))
        app.tap(LocalDate.now().format(label))
        // Picking last month in the opened menu should reload the list; scrollTo then fails unless
        // "Bus pass" shows.
        app.tap(lastMonth.format(label))
        app.scrollTo("Bus pass")
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun showEveryTaskThroughTheTasksAddOnsFilter() {
        val (me, tok) = app.storeSession("+9779846000075")
        val id = asUser(tok) {
            // The task is created for the user alone, not tagged to the document that follows.
            WorkspaceApi.createTask("Collect the ward forms", "", me, null)
            WorkspaceApi.createDoc(DocWrite("Office tasks", "doc", listOf(Block.Addon(blockId(), "tasks", AddonConfig(view = "list", filter = "doc"))), listOf("tasks")))
        }.id
        app.start()
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("[Office tasks]", 60_000)
        // The task is not tagged to this document, so the block starts empty.
        app.waitFor("No open tasks", 30_000)
        compose.onNodeWithContentDescription("More").performClick()
        app.tap("Add-ons")
        // This filter widens the block from the document's tasks to every task the user can see.
        app.tap("Everything I can see")
        app.waitFor("Collect the ward forms", 30_000)
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun switchTheTasksBlockFromListToBoard() {
        val (me, tok) = app.storeSession("+9779846000076")
        val id = asUser(tok) {
            WorkspaceApi.createTask("Paint the notice board", "", me, null)
            WorkspaceApi.createDoc(DocWrite("Chores", "doc", listOf(Block.Addon(blockId(), "tasks", AddonConfig(view = "list"))), listOf("tasks")))
        }.id
        app.start()
        app.scenario.onActivity { it.router.openWorkspace(id) }
        app.waitFor("Paint the notice board", 60_000)
        // In list view there is no "In progress" column, so its absence is checked before
        // switching.
        assertEquals(false, app.texts().any { it == "In progress" })
        compose.onNodeWithContentDescription("Board").performClick()
        app.waitFor("In progress")
    }

    @Config(qualifiers = "w411dp-h891dp")   // the task board sits below the edge of the default small screen
    @Test fun addATaskOnTheBoardAndStartIt() {
        val (me, tok) = app.storeSession("+9779844000001")
        app.start()
        startFromTemplate("Project tasks")
        app.scrollTo("Add a task")
        app.type("Add a task", "Print the ward notices")
        // The IME action submits the typed task, as pressing enter on the keyboard would.
        compose.onNode(hasSetTextAction() and hasText("Print the ward notices")).performImeAction()
        app.scrollTo("Start")
        compose.onNode(hasText("Start") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Started, the task moves to In progress, where its action is Done.
        compose.waitUntil(30_000) { asUser(tok) { WorkspaceApi.tasks(me) }.single().status == "in_progress" }
        compose.waitUntil(30_000) { app.texts().none { it == "Start" } }
    }

    @Test fun theLoansBlockListsLoansWithTheirTotals() {
        val (_, tok) = app.storeSession("+9779826000037")
        asUser(tok) {
            LoansApi.create("lent", null, "Hari Thapa", 200_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString())
            WorkspaceApi.createDoc(DocWrite("Money with friends", "doc", listOf(Block.Addon(blockId(), "loans", AddonConfig())), listOf("loans")))
        }
        app.start()
        // This time the document is reached from the home list, as a user would find it.
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget", 60_000)
        app.scrollTo("Money with friends")
        app.tap("Money with friends")
        app.waitFor("[Money with friends]", 30_000)
        app.scrollTo("Hari Thapa")
        // 200_000 paisa lent is 2,000 rupees, shown as the amount still to receive.
        app.waitFor("2,000 to receive")
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun theLoansBlockOpensLending() {
        val (_, tok) = app.storeSession("+979843000004")
        asUser(tok) {
            LoansApi.create("lent", null, "Sita Gurung", 50_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString())
            WorkspaceApi.createDoc(DocWrite("Loans to friends", "doc", listOf(Block.Addon(blockId(), "loans", AddonConfig())), listOf("loans")))
        }
        app.start()
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget", 60_000)
        app.scrollTo("Loans to friends")
        app.tap("Loans to friends")
        app.waitFor("[Loans to friends]", 30_000)
        app.scrollTo("Sita Gurung")
        // The link sits below the loan rows, so it is scrolled to after them before press() clicks
        // it by semantics.
        app.scrollTo("Open Lending & borrowing")
        press("Open Lending & borrowing")
        compose.waitUntil(30_000) { app.router.screen == Screen.Loans }
        app.waitFor("To receive", 30_000)
    }
}
