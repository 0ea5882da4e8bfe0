/*
 * Picks the final entry of searchMatches, stores its index in searchIdx, and hands that key to
 * jumpTo for scrolling and highlighting.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.telriRen.gov.np.ui.chat.ChatListItem
import kotlinx.coroutines.CoroutineScope

/** Jump to the last message that matches the query. */
internal fun jumpToSearchMatch(
    searchMatches: List<String>,
    searchIdx: MutableIntState,
    items: List<ChatListItem>,
    scope: CoroutineScope,
    listState: LazyListState,
    density: Density,
    highlightKey: MutableState<String?>,
) {
    // With no matches, searchIdx keeps its old value and nothing scrolls; with three matches, it
    // becomes 2 and searchMatches[2] is used.
    if (searchMatches.isNotEmpty()) {
        searchIdx.intValue = searchMatches.size - 1
        jumpTo(items, scope, listState, density, highlightKey, searchMatches[searchIdx.intValue])
    }
}
