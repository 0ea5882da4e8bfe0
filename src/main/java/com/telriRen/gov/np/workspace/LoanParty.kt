/*
 * Builds a loan counterparty from JSON; a null object yields an unlinked party with blank name and
 * no handle or id.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

data class LoanParty(
    val linked: Boolean,
    val handle: String?,
    val name: String,
    val publicId: String?,
) {
    /** Display title — name when not blank, else the @handle. */
    val title: String get() = name.ifBlank { handle?.let { "@$it" } ?: "" }
    companion object {
        fun from(o: JSONObject?) = if (o == null) {
            LoanParty(false, null, "", null)
        } else {
            // Empty handle or public_id become null, and a missing linked flag reads as false.
            LoanParty(
                linked = o.optBoolean("linked"),
                handle = o.sOrNull("handle")?.removePrefix("@"),
                name = o.s("name"),
                publicId = o.sOrNull("public_id"),
            )
        }
    }
}
