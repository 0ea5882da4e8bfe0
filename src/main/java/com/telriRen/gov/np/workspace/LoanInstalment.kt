/*
 * Holds one scheduled repayment and builds it from a server JSON object, keeping the due and paid
 * amounts as paisa longs.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/** One scheduled repayment of a loan. */
data class LoanInstalment(
    val id: String,
    val seq: Int,
    val dueOn: String,
    val amountPaisa: Long,
    val paidPaisa: Long,
    val status: String,
    val bs: String,
    val bsNe: String,
) {
    companion object {
        /**
         * Missing or non-numeric seq, amount_paisa and paid_paisa become zero, because optInt and
         * optLong default to 0.
         */
        fun from(o: JSONObject) = LoanInstalment(
            id = o.s("id"),
            seq = o.optInt("seq"),
            dueOn = o.s("due_on"),
            amountPaisa = o.optLong("amount_paisa"),
            paidPaisa = o.optLong("paid_paisa"),
            status = o.s("status", "due"),
            bs = o.s("bs"),
            bsNe = o.s("bs_ne"),
        )
    }
}
