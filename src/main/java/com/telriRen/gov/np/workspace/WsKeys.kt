package com.telriRen.gov.np.workspace

// ════════════════════════════════════════════════════════════════════════════
// Query keys — stable strings (the store keys on equality).
// ════════════════════════════════════════════════════════════════════════════
object WsKeys {
    const val TASKS = "tasks"
    /**
     * Arguments are joined with "|" in a fixed order, so equal arguments always give an equal key.
     */
    fun entries(kind: String, month: String, category: String, docOnly: String) =
        "entries|$kind|$month|$category|$docOnly"
    fun summary(month: String) = "summary|$month"
}
