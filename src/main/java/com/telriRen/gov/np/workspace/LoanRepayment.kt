package com.telriRen.gov.np.workspace

import org.json.JSONObject

/** One repayment; the amount is whole paisa. */
data class LoanRepayment(
    val id: String,
    val amountPaisa: Long,
    val paidOn: String,
    val note: String,
    val state: String,
    val recordedBy: String,
    val createdMs: Long
) {
    /**
     * optLong yields 0 when amount_paisa or created_ms is absent or not numeric, so such a record
     * parses as a zero-paisa repayment instead of failing.
     */
    companion object {
        /** Missing `state` reads as `confirmed`, missing `recorded_by` as `you`. */
        fun from(o: JSONObject) = LoanRepayment(
            o.s("id"),
            o.optLong("amount_paisa"),
            o.s("paid_on"),
            o.s("note"),
            o.s("state", "confirmed"),
            o.s("recorded_by", "you"),
            o.optLong("created_ms")
        )
    }
}
