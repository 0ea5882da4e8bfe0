/*
 * Runs an optimistic delete from a click: the dialog state, the comment list and the count change
 * at once, and the same shared states plus the error holder go to a coroutine block launched in
 * the given scope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the delete dialog: removes the comment from the list and lowers the count,
 * then launches the deletion with the comment's former position.
 */
internal class CommentsSheetDeleteButton(
    private val items: SnapshotStateList<JhalakApi.Comment>,
    private val comment: JhalakApi.Comment,
    private val onCountChange: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val confirmDelete: MutableState<JhalakApi.Comment?>,
    private val count: MutableLongState,
    private val video: JhalakApi.Video,
    private val err: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // The index is taken before remove, because afterwards indexOfFirst would return -1. The
        // count is floored so that 0 stays 0, not -1, and it is reported before the launch.
        TextButton(onClick = {
            confirmDelete.value = null
            val idx = items.indexOfFirst { it.id == comment.id }
            items.remove(comment)
            count.longValue = (count.longValue - 1L).coerceAtLeast(0L)
            onCountChange(count.longValue)
            scope.launch(block = CommentDeleteBlock(video, comment, idx, items, onCountChange, count, err))
        }, content = { Text("Delete") })
    }
}
