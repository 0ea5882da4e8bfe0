package com.telriRen.gov.np.workspace

import org.json.JSONArray
import org.json.JSONObject

/** Safe string getter treating JSON `null` and absent keys uniformly as [d].
 *  `JSONObject.optString` alone would yield the literal string "null" for a JSON null. */
internal fun JSONObject.s(k: String, d: String = ""): String =
    if (has(k) && !isNull(k)) optString(k, d) else d

/**
 * Absent keys, JSON null and empty strings all map to null.
 */
internal fun JSONObject.sOrNull(k: String): String? {
    if (!has(k) || isNull(k)) return null
    val s = optString(k)
    return if (s.isNotEmpty()) s else null
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
internal fun JSONArray?.objs(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = mutableListOf<JSONObject>()
    for (i in 0 until length()) optJSONObject(i)?.let(out::add)
    return out
}

/**
 * Empty entries are dropped.
 */
internal fun JSONArray?.strs(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
}

fun loanTabs(): List<String> = listOf("lent", "borrowed", "settled", "written_off")
