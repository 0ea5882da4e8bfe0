/*
 * Keeps the hub's card order and hidden cards as Compose state. load restores both from shared
 * preferences, and move, toggle and reset change only the state, so save must be called to keep
 * the changes.
 */
package com.telriRen.gov.np.ui.screens.hub

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The hub dashboard's reorderable and hideable card order, kept in shared preferences. */
object HubLayout {
    val ALL = listOf("today", "meetings", "tasks", "chats", "loans", "recs", "map")
    private const val PREFS = "hub_layout"

    var order by mutableStateOf(ALL)
        private set
    var hidden by mutableStateOf<Set<String>>(emptySet())
        private set
    private var loaded = false

    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // For example, a stored "map,tasks,foo" becomes [map, tasks], which is followed by the
        // other cards in default order.
        val saved = p.getString("order", null)?.split(",")?.filter { it in ALL } ?: emptyList()
        order = saved + ALL.filterNot { it in saved }
        // An empty stored value splits into one empty string, which the filter drops.
        hidden = p.getString("hidden", "")!!.split(",").filter { it in ALL }.toSet()
    }

    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("order", order.joinToString(","))
            .putString("hidden", hidden.joinToString(",")).apply()
    }

    fun move(id: String, delta: Int) {
        val i = order.indexOf(id)
        // Unknown ids are ignored, and so are moves past either end, such as the first card with
        // delta -1.
        if (i < 0 || i + delta !in order.indices) return
        val imm = order.toMutableList()
        val el = imm.removeAt(i)
        // The index stays valid after removeAt, because the shorter list still accepts indices up
        // to its size.
        imm.add(i + delta, el)
        order = imm
    }

    fun toggle(id: String) {
        hidden = if (id in hidden) hidden - id else hidden + id
    }

    fun reset() {
        order = ALL
        hidden = emptySet()
    }
}
