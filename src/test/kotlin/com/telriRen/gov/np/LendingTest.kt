package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.workspace.LoansApi
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.UUID

/** Lending through the Loans screen: the list by tab with its totals, and a loan's detail. */
@RunWith(RobolectricTestRunner::class)
class LendingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Runs [block] as the user holding [token], as that user's own phone would (before this phone's app starts). */
    private fun <T> asUser(token: String, block: suspend () -> T): T {
        val was = Api.sessionToken
        Api.sessionToken = token
        try { return runBlocking { block() } } finally { Api.sessionToken = was }
    }

    /** The signed-in user records lending Rs [rupees] to [to] (a user id) or to a [name] of nobody on the app. */
    private suspend fun lend(to: String?, name: String?, rupees: Long) =
        LoansApi.create("lent", to, name, rupees * 100, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString())

    /** Scroll the detail until a text containing [text] is on screen (the activity is at its end). */
    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        runCatching { compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text, substring = true)) }.isSuccess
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
        scrollTo("recorded the loan")
    }
}
