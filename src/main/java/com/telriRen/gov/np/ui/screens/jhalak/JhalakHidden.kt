/*
 * Keeps "not interested" ids in private shared preferences: all splits the stored comma string
 * into a set, and add appends a new id and rewrites the whole string.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context

/**
 * "Not interested" ids, persisted client-side in shared preferences as a
 * comma-separated list.
 */
object JhalakHidden {
    private const val PREFS = "jhalak"
    private const val KEY = "not_interested"

    fun all(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "")!!.split(',').filter { it.isNotBlank() }.toSet()

    fun add(ctx: Context, id: String) {
        val cur = all(ctx).toMutableList()
        // Duplicates return early, leaving the stored string untouched.
        if (id in cur) return
        cur.add(id)
        // takeLast drops the oldest ids first, so a 501st id evicts the first one stored.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, cur.takeLast(500).joinToString(","))      // bounded
            .apply()
    }
}
