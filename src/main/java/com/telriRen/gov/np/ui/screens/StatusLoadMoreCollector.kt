/*
 * Turns a flow of boolean signals into load-more requests. When collected, it forwards the
 * caller's shared state to loadMore: cursor, recommendation flag, loading flag, tab, both lookup
 * maps and the post list.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.RecsApi

import kotlinx.coroutines.flow.FlowCollector

internal class StatusLoadMoreCollector(
    private val cursor: MutableState<String?>,
    private val recsOn: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val recOf: SnapshotStateMap<String, RecsApi.Rec>,
    private val handleOf: SnapshotStateMap<String, String>,
    private val posts: MutableState<List<Api.StatusPost>?>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions do nothing, and each true emission starts its own loadMore call.
        if (value) loadMore(cursor, recsOn, loadingMore, tab, recOf, handleOf, posts)
    }
}
