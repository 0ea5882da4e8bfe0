/*
 * Plain JVM unit tests, with no Android runner, for the money rules. LoanMath turns instalment
 * drafts into a Plan or a refusal, computes simple interest and reads typed rates as basis points.
 * Stats folds one entry into a FinanceSummary either way, writes the CSV export and grades budget
 * use. Amounts are integer paisa.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.workspace.BudgetStatus
import com.telriRen.gov.np.workspace.CategoryTotal
import com.telriRen.gov.np.workspace.DailyTotal
import com.telriRen.gov.np.workspace.Entry
import com.telriRen.gov.np.workspace.FinanceSummary
import com.telriRen.gov.np.workspace.LoanMath
import com.telriRen.gov.np.workspace.LoanMath.Draft
import com.telriRen.gov.np.workspace.LoanMath.Plan
import com.telriRen.gov.np.workspace.LoanMath.Resolved
import com.telriRen.gov.np.workspace.Stats
import com.telriRen.gov.np.workspace.Totals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The rules Lending and the finance blocks rest on: instalment schedules, interest, typed rates, and entries folded into a month's summary. */
class WorkspaceRulesTest {
    @Test fun blankInstalmentsShareWhatIsLeftAndTheLastTakesTheOddPaisa() {
        // 100,001 less the fixed 20,000 leaves 80,001; the two blank rows split it as 40,000 each,
        // and the last takes the odd paisa, giving 40,001.
        val plan = LoanMath.resolve(listOf(Draft("2026-01-15", 20_000), Draft("2026-02-15", null), Draft("2026-03-15", null)), 100_001)
        assertEquals(Plan.Ok(listOf(Resolved("2026-01-15", 20_000), Resolved("2026-02-15", 40_000), Resolved("2026-03-15", 40_001))), plan)
    }

    @Test fun aScheduleThatDoesNotAddUpToTheLoanIsRefused() {
        // 300 + 600 is 900 against 1,000, so Mismatch carries the 100 short.
        assertEquals(Plan.Mismatch(100), LoanMath.resolve(listOf(Draft("2026-01-15", 300), Draft("2026-02-15", 600)), 1_000))
        // 105 already exceeds the 100 loan, so Over carries the 5 excess even with a blank row
        // left.
        assertEquals(Plan.Over(5), LoanMath.resolve(listOf(Draft("2026-01-15", 105), Draft("2026-02-15", null)), 100))
        // February 30 is not a real date.
        assertEquals(Plan.BadDate, LoanMath.resolve(listOf(Draft("2026-02-30", null)), 100))
        assertEquals(Plan.Empty, LoanMath.resolve(emptyList(), 100))
    }

    @Test fun simpleInterestRunsOverTheDaysAtTheYearlyRate() {
        // Rs 1,000 at 8% for a year is Rs 80; for 30 days 657.53 paisa, rounded half-up.
        assertEquals(8_000L, LoanMath.simpleInterest(100_000, 800, "2025-01-01", "2026-01-01"))
        assertEquals(658L, LoanMath.simpleInterest(100_000, 800, "2025-01-01", "2025-01-31"))
        // Dates in reverse order give zero, not negative interest.
        assertEquals(0L, LoanMath.simpleInterest(100_000, 800, "2025-01-31", "2025-01-01"))
        assertEquals(0L, LoanMath.simpleInterest(100_000, 0, "2025-01-01", "2026-01-01"))
    }

    @Test fun typedRatesBecomeBasisPoints() {
        // 8.5% is 850 basis points.
        assertEquals(850, LoanMath.bpsFromPercent("8.5%"))
        // The Devanagari digit seven reads as 7%.
        assertEquals(700, LoanMath.bpsFromPercent("७"))
        assertEquals(0, LoanMath.bpsFromPercent(" "))
        assertNull(LoanMath.bpsFromPercent("101"))
        // 8.125% would be 812.5 basis points, not a whole number, so it is refused.
        assertNull(LoanMath.bpsFromPercent("8.125"))
        assertEquals("8.25", LoanMath.percentLabel(825))
    }

    private fun entry(kind: String, paisa: Long, cat: String, on: String) =
        Entry("e1", kind, paisa, "NPR", cat, "", on, "manual", null, 0, 0)

    /**
     * Income of 5,000,000 minus expense of 900,000 gives the 4,100,000 net; food's 600,000 is 60%
     * of its 1,000,000 budget.
     */
    private val december = FinanceSummary(
        "2025-12", "NPR", Totals(5_000_000, 900_000, 4_100_000, 3),
        listOf(CategoryTotal("food", 600_000, 2), CategoryTotal("rent", 300_000, 1)),
        listOf(CategoryTotal("salary", 5_000_000, 1)),
        listOf(DailyTotal("2025-12-12", 0, 100_000)),
        listOf(BudgetStatus("food", 1_000_000, 600_000, 60, false, true)),
    )

    @Test fun anAddedSpendMovesTotalsCategoryDayAndBudgetAndRemovingItUndoesThat() {
        val spend = entry("expense", 500_000, "food", "2025-12-12")
        // A 500,000 food spend takes expense to 1,400,000, net to 3,600,000, food and the day each
        // up by 500,000, and the budget to 110% and over.
        val after = Stats.applyEntryToSummary(december, spend, +1)
        assertEquals(Totals(5_000_000, 1_400_000, 3_600_000, 4), after.totals)
        assertEquals(CategoryTotal("food", 1_100_000, 3), after.expenseByCat.first())
        assertEquals(DailyTotal("2025-12-12", 0, 600_000), after.daily.single())
        assertEquals(BudgetStatus("food", 1_000_000, 1_100_000, 110, true, true), after.budgets.single())
        assertEquals(december, Stats.applyEntryToSummary(after, spend, -1))
    }

    @Test fun anEntryOfAnotherMonthLeavesTheSummaryAlone() {
        // An entry from another month returns the very same summary object, not a rebuilt copy.
        assertSame(december, Stats.applyEntryToSummary(december, entry("income", 100, "gift", "2025-11-30"), +1))
        // Income in a new category gets its own row.
        val gift = Stats.applyEntryToSummary(december, entry("income", 100, "gift", "2025-12-01"), +1)
        assertEquals(listOf("salary", "gift"), gift.incomeByCat.map { it.category })
    }

    @Test fun theCsvExportIsSortedByDateAndDefusesFormulas() {
        val rows = listOf(
            Entry("b", "expense", 12_345, "NPR", "food", "=HYPERLINK(\"x\")", "2025-12-12", "manual", null, 0, 0),
            Entry("a", "expense", 50_000, "NPR", "rent", "Dec, flat", "2025-12-01", "manual", null, 0, 0),
        )
        // Rows are sorted by date, so the rent entry on the 1st comes first; paisa print with two
        // decimals, notes with commas are quoted, and a note starting with = gets a leading
        // apostrophe, with its quotes doubled.
        assertEquals(
            "Date,Category,Amount (NPR),Note\r\n" +
                "2025-12-01,Rent,500.00,\"Dec, flat\"\r\n" +
                "2025-12-12,Food,123.45,\"'=HYPERLINK(\"\"x\"\")\"\r\n",
            Stats.toCsv(rows) { it.replaceFirstChar(Char::uppercase) },
        )
    }

    @Test fun aBudgetIsNearFromThreeQuartersAndOverOnlyPastItsLimit() {
        // 7,499 of 10,000 is just under three quarters; reaching the limit exactly is still Near,
        // and any spend against a zero limit is Over.
        assertEquals(Stats.BudgetLevel.Ok, Stats.budgetLevel(7_499, 10_000))
        assertEquals(Stats.BudgetLevel.Near, Stats.budgetLevel(10_000, 10_000))
        assertEquals(Stats.BudgetLevel.Over, Stats.budgetLevel(10_001, 10_000))
        assertEquals(Stats.BudgetLevel.Over, Stats.budgetLevel(1, 0))
    }
}
