/*
 * Holds the loan summary's totals as paisa balances, loan counts and an optional current-month
 * flow tally, built from a JSON object by the companion parser. The parser reads snake_case keys
 * and turns every missing number into zero. isEmpty then checks the core balances, the four counts
 * and the month's lending and borrowing. It ignores the overdue balances, pendingAck and the
 * month's other flows.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/**
 * LoanTotals — the `totals` block of the loan summary: live balances plus a
 * current-month flow tally. Amounts are in paisa (Long).
 */
data class LoanTotals(
    val receivablePaisa: Long = 0L,
    val payablePaisa: Long = 0L,
    val overdueReceivablePaisa: Long = 0L,
    val overduePayablePaisa: Long = 0L,
    val badDebtPaisa: Long = 0L,
    val writtenOffPaisa: Long = 0L,
    val pendingAck: Long = 0L,
    val counts: LoanCounts = LoanCounts(),
    val month: LoanMonth? = null
) {
    /** True when there are no balances, no loans counted and no lending or borrowing this month. */
    val isEmpty: Boolean
        get() = receivablePaisa == 0L && payablePaisa == 0L &&
                badDebtPaisa == 0L && writtenOffPaisa == 0L &&
                counts.lent + counts.borrowed + counts.settled + counts.writtenOff == 0L &&
                (month == null || (month.lentPaisa + month.borrowedPaisa) == 0L)

    /**
     * Parsing lives here so callers build totals with LoanTotals.from rather than filling fields
     * by hand.
     */
    companion object {
        /**
         * Parses LoanTotals from a raw `totals` JSONObject. Missing blocks
         * fall back to defaults.
         */
        fun from(o: JSONObject?): LoanTotals {
            // A null block yields all-zero totals with a null month, so isEmpty is true.
            if (o == null) return LoanTotals()
            // An absent or non-object counts entry falls back to default LoanCounts, so counts is
            // never null.
            val c = o.optJSONObject("counts")
            // Month stays null when absent, and isEmpty treats a null month like one with zero
            // lending and borrowing.
            val m = o.optJSONObject("month")
            // optLong gives 0 for missing keys, so {"receivable_paisa":1500} yields
            // receivablePaisa 1500 and every other balance 0.
            return LoanTotals(
                receivablePaisa = o.optLong("receivable_paisa"),
                payablePaisa = o.optLong("payable_paisa"),
                overdueReceivablePaisa = o.optLong("overdue_receivable_paisa"),
                overduePayablePaisa = o.optLong("overdue_payable_paisa"),
                badDebtPaisa = o.optLong("bad_debt_paisa"),
                writtenOffPaisa = o.optLong("written_off_paisa"),
                pendingAck = o.optLong("pending_ack"),
                counts = if (c == null) LoanCounts() else LoanCounts(
                    lent = c.optLong("lent"),
                    borrowed = c.optLong("borrowed"),
                    settled = c.optLong("settled"),
                    writtenOff = c.optLong("written_off")
                ),
                month = if (m != null) LoanMonth(
                    lentPaisa = m.optLong("lent_paisa"),
                    borrowedPaisa = m.optLong("borrowed_paisa"),
                    repaidInPaisa = m.optLong("repaid_in_paisa"),
                    repaidOutPaisa = m.optLong("repaid_out_paisa"),
                    interestIncomePaisa = m.optLong("interest_income_paisa"),
                    interestPaidPaisa = m.optLong("interest_paid_paisa"),
                    lossPaisa = m.optLong("loss_paisa"),
                    forgivenPaisa = m.optLong("forgiven_paisa")
                ) else null
            )
        }
    }
}
