/*
 * Renders the footer item of a lazy video list that drives paging. It holds the shared video list
 * and the loading, end, cursor and error states, and hands all of them to loadMore from two
 * places: a LaunchedEffect keyed on the list size, and a retry button. The item shows a small
 * spinner while no error is recorded, and otherwise shows the error text as a tappable retry.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LoadStatusItem(
    private val videos: SnapshotStateList<JhalakApi.Video>,
    private val loading: MutableState<Boolean>,
    private val end: MutableState<Boolean>,
    private val cursor: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope
) {
    @Composable
    fun LazyItemScope.Content() {
        // Fetches the next page on first show and whenever the list size changes
        LaunchedEffect(videos.size) { loadMore(loading, end, cursor, videos, error) }
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // A non-null error replaces the spinner with the retry button. The click runs loadMore
            // in a coroutine from the held scope because a click handler is not itself a
            // coroutine, and the effect will not rerun while the list size stays unchanged.
            if (error.value != null) {
                TextButton(onClick = { scope.launch { loadMore(loading, end, cursor, videos, error) } }) {
                    Text("${error.value} Tap to retry.", color = Jx.ink2)
                }
            } else CircularProgressIndicator(
                Modifier.size(22.dp), color = Jx.green, strokeWidth = 2.dp
            )
        }
    }
}
