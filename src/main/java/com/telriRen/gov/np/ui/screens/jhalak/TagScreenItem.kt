/*
 * Footer item for a paged list of tagged videos that requests the next page while it is composed
 * and shows either a spinner or a retry button. All paging state (items, cursor, end, loading,
 * error) lives in holders owned by the caller and is handed to loadMore, which is started both
 * from a LaunchedEffect and from a retry tap. The error holder alone decides which view is drawn.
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

@Composable
internal fun LazyItemScope.TagScreenItem(
    items: SnapshotStateList<JhalakApi.Video>,
    end: MutableState<Boolean>,
    tag: String,
    cursor: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope
) {
        // Runs again each time the list grows or the cursor moves, so reaching the footer pulls the
        // next page even after a page that added nothing new.
        LaunchedEffect(items.size, cursor.value) {
            // The effect's coroutine is cancelled when the footer leaves composition or either key
            // changes, so an unfinished load can be dropped there.
            loadMore(loading, end, tag, cursor, items, error)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            when {
                // A non-null error swaps the spinner for a tappable retry message; clearing it
                // brings the spinner back.
                error.value != null -> TextButton(onClick = {
                    scope.launch {
                        // The retry runs in the scope passed in, not in the effect, so its
                        // lifetime follows that scope rather than this item's keys.
                        loadMore(loading, end, tag, cursor, items, error)
                    }
                }) {
                    // The error text is shown unchanged with the prompt appended, so an error of
                    // "Timeout." reads "Timeout. Tap to retry."
                    Text("${error.value} Tap to retry.", color = Jx.ink2)
                }
                else -> CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = Jx.green,
                    strokeWidth = 2.dp
                )
            }
        }
}
