/*
 * Turns an optional JSON object into one upcoming due item, or null when the object is null.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

data class LoanNextDue(
    val itemId: String,
    val dueOn: String,
    val amountPaisa: Long,
    val days: Long?,
    val bs: String,
    val bsNe: String,
) {
    companion object {
        /**
         * Absent or JSON-null days stay null rather than 0, while a missing amount_paisa reads as
         * 0.
         */
        fun from(o: JSONObject?) = if (o == null) null else LoanNextDue(
            itemId = o.s("item_id"),
            dueOn = o.s("due_on"),
            amountPaisa = o.optLong("amount_paisa"),
            days = if (o.has("days") && !o.isNull("days")) o.optLong("days") else null,
            bs = o.s("bs"),
            bsNe = o.s("bs_ne"),
        )
    }
}
