/*
 * Renders the comment list's footer: a spinner while loading is true, and an effect that runs
 * loadMore for the video. The caller's state holders pass unchanged into LoadMoreEffect.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Footer item of the comment list; asks for the next page whenever the list size changes. */
@Composable
internal fun LazyItemScope.LoadingIndicatorItem(
    items: SnapshotStateList<JhalakApi.Comment>,
    loading: MutableState<Boolean>,
    end: MutableState<Boolean>,
    video: JhalakApi.Video,
    cursor: MutableState<String?>,
    err: MutableState<String?>,
) {
    // A new instance is built on every recomposition, but only the one present at launch runs.
    val loadMoreEffect = LoadMoreEffect(
        loading = loading,
        end = end,
        video = video,
        cursor = cursor,
        items = items,
        err = err,
    )
    // items.size is the only key, so each change in list length cancels any running load and
    // starts a new one.
    LaunchedEffect(items.size, loadMoreEffect)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The padded Box stays when empty, so an idle footer is still 32 dp tall.
        if (loading.value) {
            CircularProgressIndicator(
                color = Jx.green,
                strokeWidth = 2.dp,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
