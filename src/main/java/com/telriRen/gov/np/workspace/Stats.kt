/*
 * Converts timestamps to dates at Nepal's fixed offset, works with "YYYY-MM" month strings, totals
 * entries by category and by day, grades spending against a limit, writes CSV, and updates a
 * FinanceSummary for one entry without recomputing it. Every month helper parses its input through
 * ym, whose fallbacks let malformed month strings still produce a result. applyEntryToSummary
 * updates totals, category lists, daily rows and budgets together, so all four stay consistent
 * with one added or removed entry.
 */
package com.telriRen.gov.np.workspace

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.roundToLong

// Pure date, aggregation and CSV helpers for finance entries.
object Stats {

    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * A fixed +5:45 offset with no zone rules; todayIso and currentMonth both derive their dates
     * from it.
     */
    val NEPAL: ZoneOffset = ZoneOffset.ofHoursMinutes(5, 45)

    /**
     * No validation: "2026-03-15" gives "2026-03", and a shorter string comes back whole.
     */
    fun monthOf(date: String): String = date.take(7) // YYYY-MM

    /** Current month in Asia/Kathmandu. */
    fun currentMonth(nowMs: Long = System.currentTimeMillis()): String =
        todayIso(nowMs).take(7)

    /** Today's calendar date in Asia/Kathmandu as YYYY-MM-DD. */
    fun todayIso(nowMs: Long = System.currentTimeMillis()): String =
        Instant.ofEpochMilli(nowMs).atOffset(NEPAL).toLocalDate().toString()

    /**
     * Missing or non-numeric parts fall back to year 2026 and month 1; an out-of-range month
     * passes through unchanged, so callers clamp it themselves.
     */
    private fun ym(month: String): Pair<Int, Int> {
        val p = month.split('-')
        val y = p.getOrNull(0)?.toIntOrNull() ?: 2026
        val m = p.getOrNull(1)?.toIntOrNull() ?: 1
        return y to m
    }

    fun shiftMonth(month: String, delta: Int): String {
        val (y, m) = ym(month)
        // Counting months from year zero lets floorDiv and floorMod carry across years: "2026-01"
        // with delta -1 gives total 24311, so year 2025 and month 11+1, which is "2025-12".
        val total = y * 12 + (m - 1) + delta
        val ny = Math.floorDiv(total, 12)
        val nm = Math.floorMod(total, 12) + 1
        return "$ny-${nm.toString().padStart(2, '0')}"
    }

    /** The last [n] months as "YYYY-MM", this month first. */
    fun monthOptions(n: Int): List<String> = (0 until n).map { shiftMonth(currentMonth(), -it) }

    /**
     * The month is clamped to 1..12 so YearMonth.of cannot throw; "2026-13" yields December's 31.
     */
    fun daysInMonth(month: String): Int {
        val (y, m) = ym(month)
        return YearMonth.of(y, m.coerceIn(1, 12)).lengthOfMonth()
    }

    fun monthLabel(month: String): String {
        val (y, m) = ym(month)
        return "${MONTHS[(m - 1).coerceIn(0, 11)]} $y"
    }

    /** "Jan", "Feb"… */
    fun monthShort(month: String): String = MONTHS[(ym(month).second - 1).coerceIn(0, 11)]

    /**
     * Checks shape only, so "2026-99" passes.
     */
    fun isMonth(s: String?): Boolean = s != null && Regex("^\\d{4}-\\d{2}$").matches(s)

    /** Resolve a nullable/loose nav arg to a valid YYYY-MM, falling back to the current month. */
    fun resolveMonth(m: String?): String = if (isMonth(m)) m!! else currentMonth()

    /**
     * Adds every row's amount whatever its kind.
     */
    fun total(rows: List<Entry>): Long = rows.sumOf { it.amountPaisa }

    /** Sum per category, largest first. */
    fun byCategory(rows: List<Entry>): List<Pair<String, Long>> =
        rows.groupBy { it.category }
            .mapValues { (_, r) -> r.sumOf { it.amountPaisa } }
            .entries
            .map { it.key to it.value }
            .sortedByDescending { it.second }

    /** One bucket per day of the viewed month. */
    fun dailySeries(rows: List<Entry>, month: String): List<Long> {
        val n = daysInMonth(month)
        val out = LongArray(n)
        for (e in rows) {
            // Rows from other months are skipped before the day is read.
            if (monthOf(e.occurredOn) != month) continue
            // The day comes from characters 9–10; an unparseable day drops the row.
            val d = e.occurredOn.drop(8).take(2).toIntOrNull() ?: continue
            // Impossible days are ignored, e.g. "2026-02-30" in a 28-day month.
            if (d in 1..n) out[d - 1] += e.amountPaisa
        }
        return out.toList()
    }

    enum class BudgetLevel { Ok, Near, Over }

    fun budgetLevel(spent: Long, limit: Long): BudgetLevel {
        // With a zero or negative limit, any spending at all counts as over.
        if (limit <= 0) return if (spent > 0) BudgetLevel.Over else BudgetLevel.Ok
        val ratio = spent.toDouble() / limit
        return when {
            ratio > 1.0 -> BudgetLevel.Over
            // Spent 750 against 1000 is 0.75, so Near; exactly 1.0 is still Near.
            ratio >= 0.75 -> BudgetLevel.Near
            else -> BudgetLevel.Ok
        }
    }

    /** Leading char(s) that make a spreadsheet treat a cell as a formula. */
    private val FORMULA = Regex("^[=+\\-@\\t\\r]")

    private fun csvCell(v: String): String {
        // An apostrophe prefix makes a spreadsheet show a formula-like value as text; quoting then
        // follows RFC 4180, doubling inner quotes.
        val s = if (FORMULA.containsMatchIn(v)) "'$v" else v
        return if (s.contains('"') || s.contains(',') || s.contains('\n') || s.contains('\r')) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else s
    }

    /** CSV export of a slice, sorted by date. */
    fun toCsv(rows: List<Entry>, labelOf: (String) -> String): String {
        val sb = StringBuilder()
        // Rows end in CRLF, as CSV expects.
        sb.append(listOf("Date", "Category", "Amount (NPR)", "Note").joinToString(",")).append("\r\n")
        for (e in rows.sortedBy { it.occurredOn }) {
            // Locale.US keeps a dot decimal: 12345 paisa becomes "123.45".
            val amt = String.format(Locale.US, "%.2f", e.amountPaisa / 100.0)
            sb.append(
                listOf(e.occurredOn, labelOf(e.category), amt, e.note)
                    .joinToString(",") { csvCell(it) }
            ).append("\r\n")
        }
        return sb.toString()
    }

    /** Inclusive [first, last] ISO dates for a calendar month. */
    fun monthRange(month: String): Pair<String, String> {
        val days = daysInMonth(month)
        // "2024-02" gives "2024-02-01" to "2024-02-29"; the month text itself is used verbatim.
        return "$month-01" to "$month-${days.toString().padStart(2, '0')}"
    }

    /**
     * Folds one entry into a FinanceSummary client-side (sign +1 adds it,
     * -1 removes it).
     *
     * Only touches rows for the summary's own month; an entry from another
     * month is a no-op.
     */
    fun applyEntryToSummary(s: FinanceSummary, e: Entry, sign: Int): FinanceSummary {
        if (monthOf(e.occurredOn) != s.month) return s
        val amt = e.amountPaisa.toLong()
        val signedAmt = amt * sign
        // Any kind other than "expense" is treated as income.
        val isExpense = e.kind == "expense"

        // Savings moves opposite to expense; the count never drops below zero.
        val totals = Totals(
            incomePaisa = s.totals.incomePaisa + if (isExpense) 0L else signedAmt,
            expensePaisa = s.totals.expensePaisa + if (isExpense) signedAmt else 0L,
            savingsPaisa = s.totals.savingsPaisa + if (isExpense) -signedAmt else signedAmt,
            count = (s.totals.count + sign).coerceAtLeast(0L),
        )

        // Shift the entry's category, dropping rows that end up empty.
        val srcCats = if (isExpense) s.expenseByCat else s.incomeByCat
        // Records whether the entry's category already had a row.
        var patched = false
        val nextCats = srcCats.map { c ->
            if (c.category == e.category) {
                patched = true
                c.copy(
                    amountPaisa = c.amountPaisa + signedAmt,
                    count = (c.count + sign).coerceAtLeast(0L),
                )
            } else c
        }.filter { it.amountPaisa > 0 || it.count > 0 }.toMutableList()
        // A new row is only created when adding; removing from an absent category changes nothing.
        if (!patched && sign > 0) {
            nextCats.add(CategoryTotal(e.category, signedAmt, 1L))
        }
        // Highest amounts first.
        if (nextCats.size > 1) {
            nextCats.sortByDescending { it.amountPaisa }
        }

        // Only an existing row for the entry's date is changed; no day row is created.
        val daily = s.daily.map { d ->
            if (d.date == e.occurredOn) {
                if (isExpense) d.copy(expensePaisa = d.expensePaisa + signedAmt)
                else d.copy(incomePaisa = d.incomePaisa + signedAmt)
            } else d
        }

        val budgets = if (!isExpense) s.budgets else s.budgets.map { b ->
            if (b.category == e.category || b.category == "*") {
                val spent = b.spentPaisa + signedAmt
                val pct = if (b.limitPaisa > 0) ((spent.toDouble() / b.limitPaisa) * 100).roundToLong() else 0L
                b.copy(spentPaisa = spent, usedPct = pct, over = spent > b.limitPaisa)
            } else b
        }

        return s.copy(
            totals = totals,
            expenseByCat = if (isExpense) nextCats else s.expenseByCat,
            incomeByCat = if (isExpense) s.incomeByCat else nextCats,
            daily = daily,
            budgets = budgets,
        )
    }
}
