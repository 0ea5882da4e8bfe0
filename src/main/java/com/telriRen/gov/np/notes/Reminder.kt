/*
 * Immutable value describing one reminder and its schedule.
 */
package com.telriRen.gov.np.notes

data class Reminder(
    val id: String,
    val dueMs: Long,
    val nextDueMs: Long = dueMs,
    val repeat: String = "none",
    val notifyText: String = "Reminder",
    val title: String = "",
    val linkedNoteId: String? = null,
    val status: String = "pending",
    val overrideQuiet: Boolean = false,
    val dirty: Int = 0,
) {
    /**
     * A nextDueMs of 0 or less falls back to dueMs, so nextDueMs 0 and dueMs 5000 give 5000.
     */
    val effectiveDue: Long get() = if (nextDueMs > 0) nextDueMs else dueMs
}
