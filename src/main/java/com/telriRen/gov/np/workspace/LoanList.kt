/*
 * Builds a LoanList from a JSON payload, handing each loan entry to Loan.from and the totals
 * object to LoanTotals.from.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/** Payload: {loans[], totals{}, needs_action}. */
data class LoanList(val loans: List<Loan>, val totals: LoanTotals, val needsAction: Int) {
    companion object {
        /**
         * A missing needs_action key gives 0 through optInt, and a missing totals object passes
         * null to LoanTotals.from.
         */
        fun from(o: JSONObject) = LoanList(
            o.optJSONArray("loans").objs().map(Loan::from),
            LoanTotals.from(o.optJSONObject("totals")),
            o.optInt("needs_action")
        )
    }
}
