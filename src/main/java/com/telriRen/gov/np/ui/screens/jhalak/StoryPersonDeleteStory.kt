/*
 * Deletes a story through JhalakApi, then drops it from the shared list, or calls onClose when
 * nothing would remain.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

private suspend fun storyPersonDeleteStory(
    story: JhalakApi.Video,
    onClose: () -> Unit,
    stories: MutableState<List<JhalakApi.Video>>,
    index: MutableIntState,
) {
    val res = runCatching { JhalakApi.delete(story.id) }
    // A thrown failure is swallowed, leaving the list and index unchanged.
    if (!res.isSuccess) return
    val newList = stories.value.filterNot { it.id == story.id }
    if (newList.isEmpty()) {
        onClose()
    } else {
        stories.value = newList
        // Clamping keeps the index valid: deleting the last of three stories at index 2 moves it
        // to 1.
        index.intValue = index.intValue.coerceAtMost(newList.lastIndex)
    }
}
