/*
 * Parses a proposal object into its id, proposer, creation time and dated items; null input gives
 * null.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

data class LoanProposal(
    val id: String,
    val by: String,
    val createdMs: Long,
    val items: List<LoanProposalItem>,
) {
    companion object {
        fun from(o: JSONObject?): LoanProposal? {
            if (o == null) return null
            // Non-object entries in items are skipped, and a missing items array gives an empty
            // list.
            val items = o.optJSONArray("items").objs().map {
                LoanProposalItem(
                    dueOn = it.s("due_on"),
                    amountPaisa = it.optLong("amount_paisa"),
                    bs = it.s("bs"),
                    bsNe = it.s("bs_ne"),
                )
            }
            // A missing or JSON-null by falls back to "them"; a missing created_ms reads as 0.
            return LoanProposal(
                id = o.s("id"),
                by = o.s("by", "them"),
                createdMs = o.optLong("created_ms"),
                items = items,
            )
        }
    }
}
