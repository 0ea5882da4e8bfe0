/*
 * Turns one loan JSON object into an immutable Loan value that holds money amounts in paisa as
 * Long. Callers pass a JSONObject to Loan.from, and it builds nested parts through the from
 * methods of the party, next-due, instalment, repayment, proposal and permission types. The
 * computed properties lent, closed and needs read only the parsed fields.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/**
 * Amount fields are whole paisa in Long, and interestBps is an Int in basis points. events and
 * ledger default to empty lists, so a Loan built without them still has usable lists.
 */
data class Loan(
    val id: String,
    val direction: String,
    val role: String,
    val isCreator: Boolean,
    val party: LoanParty,
    val amountPaisa: Long,
    val currency: String,
    val lentOn: String,
    val note: String,
    val interestBps: Int,
    val interestPaisa: Long,
    val totalDuePaisa: Long,
    val repaidPaisa: Long,
    val pendingPaisa: Long,
    val outstandingPaisa: Long,
    val progressPct: Int,
    val state: String,
    val status: String,
    val overdue: Boolean,
    val overduePaisa: Long,
    val nextDue: LoanNextDue?,
    val schedule: List<LoanInstalment>,
    val repayments: List<LoanRepayment>,
    val proposal: LoanProposal?,
    val reason: String?,
    val lossPaisa: Long,
    val closedOn: String?,
    val muted: Boolean,
    val frozen: Boolean,
    val needsAction: List<String>,
    val can: LoanCan,
    val source: String,
    val version: Long,
    val createdMs: Long,
    val updatedMs: Long,
    val events: List<LoanEvent> = emptyList(),
    val ledger: List<LedgerRow> = emptyList(),
) {
    /**
     * This is true only when direction is exactly "lent", and the check is case-sensitive.
     */
    val lent: Boolean get() = direction == "lent"
    /**
     * Only these three states count as closed, so "active" or any unknown state is open. The set
     * is built again on each read.
     */
    val closed: Boolean get() = state in setOf("repaid", "written_off", "bad_debt")
    /**
     * This is an exact, case-sensitive match against the codes in needsAction.
     */
    fun needs(a: String) = a in needsAction

    companion object {
        /**
         * Through org.json, a missing or non-numeric number gives 0 and a missing boolean gives
         * false unless a default is passed. If total_due_paisa is absent it falls back to
         * amount_paisa, so amount_paisa 50000 gives totalDuePaisa 50000. The schedule is sorted by
         * seq, and that sort is stable, while repayments keep their array order.
         */
        fun from(o: JSONObject) = Loan(
            id = o.s("id"),
            direction = o.s("direction", "lent"),
            role = o.s("role", "lender"),
            isCreator = o.optBoolean("is_creator", true),
            party = LoanParty.from(o.optJSONObject("counterparty")),
            amountPaisa = o.optLong("amount_paisa"),
            currency = o.s("currency", "NPR"),
            lentOn = o.s("lent_on"),
            note = o.s("note"),
            interestBps = o.optInt("interest_bps"),
            interestPaisa = o.optLong("interest_paisa"),
            totalDuePaisa = o.optLong("total_due_paisa", o.optLong("amount_paisa")),
            repaidPaisa = o.optLong("repaid_paisa"),
            pendingPaisa = o.optLong("pending_paisa"),
            outstandingPaisa = o.optLong("outstanding_paisa"),
            progressPct = o.optInt("progress_pct"),
            state = o.s("state", "active"),
            status = o.s("status", "acknowledged"),
            overdue = o.optBoolean("overdue"),
            overduePaisa = o.optLong("overdue_paisa"),
            nextDue = LoanNextDue.from(o.optJSONObject("next_due")),
            schedule = o.optJSONArray("schedule").objs().map(LoanInstalment::from).sortedBy { it.seq },
            repayments = o.optJSONArray("repayments").objs().map(LoanRepayment::from),
            proposal = LoanProposal.from(o.optJSONObject("proposal")),
            reason = o.sOrNull("reason"),
            lossPaisa = o.optLong("loss_paisa"),
            closedOn = o.sOrNull("closed_on"),
            muted = o.optBoolean("muted"),
            frozen = o.optBoolean("frozen"),
            needsAction = o.optJSONArray("needs_action").strs(),
            can = LoanCan.from(o.optJSONObject("can")),
            source = o.s("source", "manual"),
            version = o.optLong("version"),
            createdMs = o.optLong("created_ms"),
            updatedMs = o.optLong("updated_ms"),
            events = o.optJSONArray("events").objs().map {
                // The arguments are positional, so their order must match LoanEvent's constructor.
                LoanEvent(
                    it.s("id"), it.s("kind"),
                    it.s("by", "you"), it.optLong("ts"),
                    it.s("detail"),
                )
            },
            ledger = o.optJSONArray("ledger").objs().map {
                // The arguments are positional like the events above, and a missing amount_paisa
                // or balance_paisa becomes 0.
                LedgerRow(
                    it.s("date"), it.s("kind"),
                    it.optLong("amount_paisa"), it.optLong("balance_paisa"),
                    it.s("by", "you"), it.s("state"),
                )
            },
        )
    }
}
