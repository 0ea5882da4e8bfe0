/*
 * Holds one ledger record and builds it from a JSON object through the companion's factory, which
 * fills in default values for missing fields; pending marks records whose id still carries the
 * temporary prefix.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/** A ledger entry parsed from JSON. */
data class Entry(
    val id: String,
    val kind: String,
    val amountPaisa: Long,
    val currency: String,
    val category: String,
    val note: String,
    val occurredOn: String,
    val source: String,
    val docId: String?,
    val createdMs: Long,
    val updatedMs: Long,
) {
    /** True for entries with a temporary id (prefix "tmp-"). */
    val pending: Boolean get() = id.startsWith("tmp-")

    companion object {
        // The category stays "other" even when present but empty, because ifEmpty runs after the
        // default. The amount and timestamps come from optLong, which gives 0 for absent or
        // non-numeric keys. Only docId can be null.
        fun from(o: JSONObject) = Entry(
            id = o.str("id"),
            kind = o.str("kind", "expense"),
            amountPaisa = o.optLong("amount_paisa"),
            currency = o.str("currency", "NPR"),
            category = o.str("category", "other").ifEmpty { "other" },
            note = o.str("note"),
            occurredOn = o.str("occurred_on"),
            source = o.str("source", "manual"),
            docId = o.strOrNull("doc_id"),
            createdMs = o.optLong("created_ms"),
            updatedMs = o.optLong("updated_ms"),
        )
    }
}
