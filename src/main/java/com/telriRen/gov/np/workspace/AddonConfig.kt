/*
 * Holds optional per-addon settings and converts them to and from a JSONObject. toJson writes only
 * non-null fields, and from reads the same keys back, so unset settings stay absent across a round
 * trip. Int and Boolean fields count as set only when their key exists and is not JSON null.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/**
 * Per-addon configuration. Fields are nullable so absence means "user hasn't set it".
 */
data class AddonConfig(
    val month: String? = null,
    val category: String? = null,
    val limit: Int? = null,
    val docOnly: Boolean? = null,
    val chart: String? = null,
    val filter: String? = null,
    val showDone: Boolean? = null,
    val view: String? = null,
    val tab: String? = null,
) {
    /** Only fields that are set are written. */
    fun toJson(): JSONObject = JSONObject().apply {
        month?.let { put("month", it) }
        category?.let { put("category", it) }
        limit?.let { put("limit", it) }
        // The docOnly and showDone keys are snake_case, and from reads these exact spellings, so
        // renaming a key on one side breaks the round trip.
        docOnly?.let { put("doc_only", it) }
        chart?.let { put("chart", it) }
        filter?.let { put("filter", it) }
        showDone?.let { put("show_done", it) }
        view?.let { put("view", it) }
        tab?.let { put("tab", it) }
    }

    companion object {
        fun from(o: JSONObject?): AddonConfig {
            // A missing object gives the all-unset default.
            if (o == null) return AddonConfig()
            // An empty category string is read as unset, so {"category": ""} yields category =
            // null.
            return AddonConfig(
                month = o.strOrNull("month"),
                category = o.strOrNull("category")?.takeIf { it.isNotEmpty() },
                limit = if (o.has("limit") && !o.isNull("limit")) o.optInt("limit") else null,
                docOnly = if (o.has("doc_only") && !o.isNull("doc_only")) o.optBoolean("doc_only") else null,
                chart = o.strOrNull("chart"),
                filter = o.strOrNull("filter"),
                showDone = if (o.has("show_done") && !o.isNull("show_done")) o.optBoolean("show_done") else null,
                view = o.strOrNull("view"),
                tab = o.strOrNull("tab"),
            )
        }
    }
}
