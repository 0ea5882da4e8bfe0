/*
 * Suspend wrapper that hands the tag screen's paging state (loading, end, cursor, item list and
 * error) unchanged to loadMore.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun tagScreenLoadMore(loading: MutableState<Boolean>,
        end: MutableState<Boolean>, tag: String,
        cursor: MutableState<String?>,
        items: SnapshotStateList<JhalakApi.Video>, error: MutableState<String?>) {
    // Argument order must match loadMore's signature.
    loadMore(loading, end, tag, cursor, items, error)
}
