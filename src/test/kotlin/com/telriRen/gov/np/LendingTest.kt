package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.telriRen.gov.np.workspace.LoansApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.UUID

/** Lending through the Loans screen: the list by tab, a loan's detail, and the actions on it (dispute, write off and reopen, bad debt, delete). */
@RunWith(RobolectricTestRunner::class)
class LendingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Close this test's activity, so its windows (dialogs, sheets, menus) don't stay behind as roots of the next test. */
    @After fun closeTheApp() = app.scenario.close()

    /** Sign [phone] in (the last one signed in is this phone's user) under the profile name [name]; its id and token. */
    private fun person(phone: String, name: String): Pair<String, String> = app.storeSession(phone).also { (id, _) ->
        app.backend.users[id] = buildJsonObject { put("user_id", id); put("display_name", name); put("created_at_ms", 1L) }
    }

    /** The signed-in user records lending Rs [rupees] to [to] (a user id) or to a [name] of nobody on the app. */
    private suspend fun lend(to: String?, name: String?, rupees: Long) =
        LoansApi.create("lent", to, name, rupees * 100, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString())

    /** Open the loan [id] as a notification or the Loans block does (with [ack], ready to acknowledge); its detail is titled [party]. */
    private fun openLoan(id: String, party: String, ack: Boolean = false) {
        app.scenario.onActivity { it.router.openLoans(id, ack) }
        app.waitFor(party, 60_000)
        compose.waitUntil(30_000) { app.texts().any { " · of " in it } }   // the hero: "Left to get · of Rs …"
    }

    /** Open the detail's "More actions" menu. */
    private fun menu() {
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.waitForIdle()
    }

    @Test fun browseByTabWithTotals() {
        val (_, tok) = app.storeSession("+9779826000010")
        asUser(tok) { lend(null, "Hari Thapa", 2_500) }
        app.start()
        app.scenario.onActivity { it.router.openLoans() }
        app.waitFor("To receive", 60_000)
        app.tap("Lent")
        app.waitFor("Hari Thapa", 30_000)
        compose.waitUntil(10_000) { app.texts().count { "2,500" in it } >= 2 }   // the total and the card
        app.tap("Borrowed")
        app.waitFor("You haven't borrowed from anyone.")
    }

    @Test fun openALoansDetail() {
        val (_, tok) = app.storeSession("+9779826000011")
        asUser(tok) { lend(null, "Gita Rai", 1_200) }
        app.start()
        app.scenario.onActivity { it.router.openLoans() }
        app.waitFor("To receive", 60_000)
        app.tap("Lent")
        app.waitFor("Gita Rai", 30_000)
        app.tap("Gita Rai")
        compose.waitUntil(30_000) { app.router.activeLoanId != null }
        app.scrollTo("recorded the loan")
    }

    @Test fun theBorrowerDisputesALoan() {
        val (_, lTok) = person("+9779841000003", "Dipak Magar")
        val (me, _) = person("+9779841000004", "Sarita Karki")
        val id = asUser(lTok) { lend(me, null, 4_000).id }
        app.start()
        openLoan(id, "Dipak Magar", ack = true)
        app.waitFor("Is this right?")
        app.tap("Dispute")
        app.waitFor("Dispute this loan?")
        app.type("", "It was Rs 400")
        app.tap("Send dispute")
        app.scrollTo("disputed · It was Rs 400")
    }

    @Test fun writeOffThenReopen() {
        val (_, tok) = app.storeSession("+9779841000014")
        val id = asUser(tok) { lend(null, "Sunita Lama", 900).id }
        app.start()
        openLoan(id, "Sunita Lama")
        menu()
        app.tap("Write off (forgive)")
        app.waitFor("Write off this loan?")
        app.tap("Write off")
        app.scrollTo("wrote it off")
        menu()
        app.tap("Reopen")
        app.waitFor("Reopen this loan?")
        app.tap("Reopen")
        app.scrollTo("reopened it")
    }

    @Test fun markABadDebt() {
        val (_, tok) = app.storeSession("+9779841000015")
        val id = asUser(tok) { lend(null, "Ramesh Shah", 700).id }
        app.start()
        openLoan(id, "Ramesh Shah")
        menu()
        app.tap("Mark as bad debt")
        app.waitFor("Mark as bad debt?")
        app.type("", "Moved abroad")
        app.tap("Mark bad debt")
        app.scrollTo("marked it a bad debt · Moved abroad")
    }

    @Test fun deleteALoan() {
        val (_, tok) = app.storeSession("+9779841000016")
        val id = asUser(tok) { lend(null, "Kiran Joshi", 300).id }
        app.start()
        openLoan(id, "Kiran Joshi")
        menu()
        app.tap("Delete")
        app.waitFor("Delete this loan?")
        app.tap("Delete")
        compose.waitUntil(30_000) { app.router.activeLoanId == null }
        compose.waitUntil(30_000) { asUser(tok) { LoansApi.list("lent") }.loans.isEmpty() }
    }
}
