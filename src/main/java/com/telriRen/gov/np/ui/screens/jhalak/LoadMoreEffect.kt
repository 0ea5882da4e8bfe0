/*
 * Wraps one loadMore call as a suspend block so it can be handed straight to LaunchedEffect,
 * carrying the list state it works on.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreEffect(
    private val loading: MutableState<Boolean>,
    private val end: MutableState<Boolean>,
    private val video: JhalakApi.Video,
    private val cursor: MutableState<String?>,
    private val items: SnapshotStateList<JhalakApi.Comment>,
    private val err: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The effect's scope is not used; all work happens in loadMore with the captured state.
        loadMore(loading, end, video, cursor, items, err)
    }
}
