/*
 * Turns a JSON object into an immutable task record; the companion factory reads snake_case keys,
 * and `done` is derived from status against a fixed set of terminal values.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/** A workspace task. */
data class WsTask(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val priority: String,
    val assignerId: String,
    val assigneeId: String,
    val dueAtMs: Long?,
    val createdAtMs: Long,
) {
    /**
     * Recomputed on each read, so "rejected" counts as done and "pending" does not.
     */
    val done: Boolean get() = status in DONE_STATUSES

    companion object {
        val DONE_STATUSES: Set<String> = setOf("completed", "rejected", "cancelled")

        fun from(o: JSONObject): WsTask {
            // A due time of 0 or below becomes null, so "due_at_ms": 0 means no due date.
            val due = o.longOrNull("due_at_ms")
            return WsTask(
                id = o.str("id"),
                title = o.str("title"),
                description = o.str("description"),
                status = o.str("status", "pending"),
                priority = o.str("priority", "normal"),
                assignerId = o.str("assigner_id"),
                assigneeId = o.str("assignee_id"),
                dueAtMs = if (due != null && due > 0) due else null,
                createdAtMs = o.optLong("created_at_ms"),
            )
        }
    }
}
