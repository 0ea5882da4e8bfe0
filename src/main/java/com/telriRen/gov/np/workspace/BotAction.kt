package com.telriRen.gov.np.workspace

import org.json.JSONArray
import org.json.JSONObject

/**
 * Domain actions the bot reports back with its reply, selected by the action's `type`:
 *  - [EntryCreated] / [EntryDeleted] — a ledger entry was written or removed,
 *  - [LoanChanged] — a loan was created, repaid or written off,
 *  - [LoanSummary] — loan totals,
 *  - [Summary] — a spending/income summary with its entries,
 *  - [ReminderCreated] / [TaskCreated] — a reminder or task was written,
 *  - [LoanUndone] — the last loan event was undone.
 *
 * Unknown types, and actions other than `loan_undone` without a `data` object, parse to null.
 */
sealed class BotAction {
    data class EntryDeleted(val entry: Entry) : BotAction()
    /**
     * Both expense_created and income_created map here, so the action type itself is not kept.
     */
    data class EntryCreated(val entry: Entry) : BotAction()
    data class Summary(
        val kind: String,
        val category: String?,
        val from: String,
        val to: String,
        val totalPaisa: Long,
        val count: Long,
        val balancePaisa: Long?,
        val entries: List<Entry>,
    ) : BotAction()
    data class LoanSummary(val totals: LoanTotals) : BotAction()
    /**
     * Keeps the type string because three action types share this class.
     */
    data class LoanChanged(
        val type: String,             // loan_created / loan_repayment / loan_written_off
        val loan: Loan,
        // event to reverse; null = not undoable
        val eventId: String?,
    ) : BotAction()
    /** Reminder written by the bot. */
    data class ReminderCreated(
        val id: String,
        val dueMs: Long?,
        // first present of `notify_text`, `title`, `text`
        val text: String?,
    ) : BotAction()
    /** Task written by the bot. */
    data class TaskCreated(val task: WsTask) : BotAction()
    /** Last loan event undone by the bot; [loan] is the restored loan, if sent. */
    data class LoanUndone(val loan: Loan?) : BotAction()

    companion object {
        fun listFrom(a: JSONArray?): List<BotAction> {
            if (a == null) return emptyList()
            // Non-object elements and actions that parse to null are skipped, so the result can be
            // shorter than the array; a null array gives an empty list.
            return (0 until a.length()).mapNotNull { from(a.optJSONObject(it) ?: return@mapNotNull null) }
        }

        fun from(o: JSONObject): BotAction? {
            // loan_undone may come without `data`; a `data` object without an id carries no loan.
            if (o.str("type") == "loan_undone") {
                val d = o.optJSONObject("data")?.takeIf { it.has("id") }
                return LoanUndone(d?.let { Loan.from(it) })
            }
            // From here on, a missing data object drops the action whatever its type.
            val d = o.optJSONObject("data") ?: return null
            return when (o.str("type")) {
                "expense_created", "income_created" -> EntryCreated(Entry.from(d))
                "entry_deleted" -> EntryDeleted(Entry.from(d))
                "summary" -> {
                    // A missing entries array gives no entries; non-object elements are skipped.
                    val arr = d.optJSONArray("entries")
                    // Absent total_paisa and count read as 0, while an absent balance stays null,
                    // so no balance differs from a zero balance; kind defaults to expense and an
                    // empty category becomes null.
                    Summary(
                        kind = d.str("kind", "expense"),
                        category = d.strOrNull("category")?.takeIf { it.isNotEmpty() },
                        from = d.str("from"), to = d.str("to"),
                        totalPaisa = d.optLong("total_paisa"),
                        count = d.optLong("count"),
                        balancePaisa = d.longOrNull("balance_paisa"),
                        entries = if (arr == null) emptyList()
                            else (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Entry::from) },
                    )
                }
                "loan_summary" -> LoanSummary(LoanTotals.from(d))
                "loan_created", "loan_repayment", "loan_written_off" ->
                    LoanChanged(
                        type = o.str("type"),
                        loan = Loan.from(d),
                        // `undo.event_id` (top level, else inside `data`), falling back to a top-level `event_id`
                        eventId = (o.optJSONObject("undo") ?: d.optJSONObject("undo"))
                            ?.let { it.strOrNull("event_id") }?.takeIf { it.isNotEmpty() }
                            ?: o.strOrNull("event_id")?.takeIf { it.isNotEmpty() },
                    )
                "reminder_created" -> ReminderCreated(
                    id = d.str("id"),
                    // Take the first due field present.
                    dueMs = d.longOrNull("due_ms")
                        ?: d.longOrNull("due_at_ms")
                        ?: d.longOrNull("effective_due_ms"),
                    text = d.strOrNull("notify_text") ?: d.strOrNull("title") ?: d.strOrNull("text"),
                )
                "task_created" -> TaskCreated(WsTask.from(d))
                else -> null
            }
        }
    }
}
