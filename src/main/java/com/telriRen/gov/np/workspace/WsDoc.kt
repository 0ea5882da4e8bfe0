/*
 * Turns one JSON object from the API into an immutable document record, with timestamps in
 * milliseconds and a role that decides whether editing is allowed.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

// A workspace document and its blocks. Built from the API's snake_case JSON.
data class WsDoc(
    val id: String,
    val owner: String,
    val title: String,
    val icon: String,
    val blocks: List<Block>?,
    val addonsEnabled: List<String>,
    val version: Long,
    val createdMs: Long,
    val updatedMs: Long,
    val role: String,
) {
    /**
     * Any role other than exactly "view" counts as editable, including the "owner" fallback that
     * from() applies.
     */
    val canEdit get() = role != "view"
    companion object {
        /**
         * A missing or null "blocks" key gives null rather than an empty list, addon names absent
         * from ADDON_KINDS are dropped, a missing addon array gives an empty list, and an empty
         * role becomes "owner".
         */
        fun from(o: JSONObject): WsDoc = WsDoc(
            id = o.str("id"), owner = o.str("owner"), title = o.str("title"),
            icon = o.str("icon"),
            blocks = if (o.has("blocks") && !o.isNull("blocks")) Block.listFrom(o.optJSONArray("blocks")) else null,
            addonsEnabled = o.optJSONArray("addons_enabled")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it in ADDON_KINDS } } ?: emptyList(),
            version = o.optLong("version"),
            createdMs = o.optLong("created_ms"), updatedMs = o.optLong("updated_ms"),
            role = o.str("role", "owner").ifEmpty { "owner" },
        )
    }
}
