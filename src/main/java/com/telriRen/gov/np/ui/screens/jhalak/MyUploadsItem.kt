/*
 * Renders the uploads list footer as a composable extension on LazyItemScope, using state holders
 * passed in by the caller: the item list, the loading, end, cursor and error states, and a
 * coroutine scope. The same loadMore call is reached two ways, automatically from a LaunchedEffect
 * and by hand from the retry button, and each call receives all five state holders.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Endless-scroll footer for the uploads list: whenever the item count changes
 * it requests the next page (cursor-based). It shows a spinner, or an inline
 * retry button when the last load failed.
 */
private class MyUploadsItem(
    private val items: SnapshotStateList<JhalakApi.Video>,
    private val loading: MutableState<Boolean>,
    private val end: MutableState<Boolean>,
    private val cursor: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keying the effect on items.size restarts it only when the list length changes, so each
        // appended page leads to one further request, and a load that adds nothing does not rerun
        // it.
        LaunchedEffect(items.size) { loadMore(loading, end, cursor, items, error) }
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // While error holds a message, the footer shows the retry button instead of the
            // spinner.
            if (error.value != null) {
                // The retry runs on the passed scope, because a click handler is not a composable
                // context where LaunchedEffect could be used.
                TextButton(onClick = {
                    scope.launch { loadMore(loading, end, cursor, items, error) }
                }) { Text("${error.value} Tap to retry.", color = Jx.ink2) }
            } else {
                CircularProgressIndicator(Modifier.size(22.dp), color = Jx.green, strokeWidth = 2.dp)
            }
        }
    }
}
