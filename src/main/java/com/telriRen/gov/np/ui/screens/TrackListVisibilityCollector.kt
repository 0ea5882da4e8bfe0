/*
 * Turns each emitted list of visible (id, position) pairs into impression and dwell events.
 * `since` records when each id became visible, and `current` is replaced with the visible set on
 * every emit.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsEvents

import kotlinx.coroutines.flow.FlowCollector

internal class TrackListVisibilityCollector(
    private val current: HashSet<String>,
    private val since: HashMap<String, Long>,
    private val surface: String,
) : FlowCollector<List<Pair<String, Int>>> {
    override suspend fun emit(value: List<Pair<String, Int>>) {
        val now = System.currentTimeMillis()
        val visibleIds = value.map { it.first }.toSet()
        current.clear(); current.addAll(visibleIds)
        for ((id, position) in value) {
            if (id !in since) {
                since[id] = now
                RecsEvents.impression(id, surface, position)
            }
        }
        // For example, an id first seen at 1000 ms that is missing from an emit at 4000 ms reports
        // a dwell of 3000.
        val closed = since.keys.filter { it !in visibleIds }
        for (id in closed) {
            val start = since.remove(id) ?: now
            RecsEvents.dwell(id, surface, now - start)
        }
    }
}
