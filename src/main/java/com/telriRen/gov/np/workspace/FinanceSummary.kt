/*
 * Holds one month's finance figures and builds them from a JSON object through from. It reads the
 * totals, the per-category lists, the daily rows, the budgets and optional lending data. Missing
 * sections become empty objects or arrays, so a sparse payload still gives a summary with zero or
 * empty fields.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONArray
import org.json.JSONObject

/**
 * Monthly finance summary. Amounts are paisa/minor units.
 */
data class FinanceSummary(
    val month: String,
    val currency: String,
    val totals: Totals,
    val expenseByCat: List<CategoryTotal>,
    val incomeByCat: List<CategoryTotal>,
    val daily: List<DailyTotal>,
    val budgets: List<BudgetStatus>,
    val lending: LoanTotals? = null,
    /** Month net (paisa); null when absent. */
    val netPaisa: Long? = null,
    /** Loan loss for the month (paisa). */
    val loanLossPaisa: Long = 0L,
) {
    companion object {
        /**
         * Turns a category array into CategoryTotal values and returns an empty list when the
         * array is null.
         */
        private fun cats(a: JSONArray?): List<CategoryTotal> =
            a?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let {
                        // Elements that are not objects give null from optJSONObject, and
                        // mapNotNull drops them; a missing amount or count reads as 0.
                        CategoryTotal(it.str("category", "other"), it.optLong("amount_paisa"), it.optLong("count"))
                    }
                }
            } ?: emptyList()

        fun from(o: JSONObject): FinanceSummary {
            // Each section gets a default here, so later opt calls run on empty containers; for
            // example, with no totals the result is Totals(0, 0, 0, 0).
            val t = o.optJSONObject("totals") ?: JSONObject()
            val byCat = o.optJSONObject("by_category") ?: JSONObject()
            val daily = o.optJSONArray("daily") ?: JSONArray()
            val budgets = o.optJSONArray("budgets") ?: JSONArray()
            // netPaisa and loanLossPaisa are read from the totals object, not from the top level.
            return FinanceSummary(
                month = o.str("month"),
                currency = o.str("currency", "NPR"),
                totals = Totals(
                    t.optLong("income_paisa"), t.optLong("expense_paisa"),
                    t.optLong("savings_paisa"), t.optLong("count"),
                ),
                expenseByCat = cats(byCat.optJSONArray("expense")),
                incomeByCat = cats(byCat.optJSONArray("income")),
                daily = (0 until daily.length()).mapNotNull { i ->
                    daily.optJSONObject(i)?.let {
                        DailyTotal(it.str("date"), it.optLong("income_paisa"), it.optLong("expense_paisa"))
                    }
                },
                budgets = (0 until budgets.length()).mapNotNull { i ->
                    budgets.optJSONObject(i)?.let {
                        // recurring defaults to true when its key is absent, while over defaults
                        // to false.
                        BudgetStatus(
                            it.str("category"),
                            it.optLong("limit_paisa"),
                            it.optLong("spent_paisa"),
                            it.optLong("used_pct"),
                            it.optBoolean("over"),
                            it.optBoolean("recurring", true),
                        )
                    }
                },
                lending = o.optJSONObject("lending")?.let { LoanTotals.from(it) },
                netPaisa = t.longOrNull("net_paisa"),
                loanLossPaisa = t.optLong("loan_loss_paisa"),
            )
        }
    }
}
