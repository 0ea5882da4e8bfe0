/*
 * Scrolls a chat list to one item, then highlights it for about 1.4 seconds.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

internal suspend fun jumpToItem(listState: LazyListState, idx: Int, density: Density, key: String, highlightKey: MutableState<String?>) {
    // The negative offset places the item about 160dp below the top of the list instead of flush
    // against it.
    listState.animateScrollToItem(idx, -density.run { 160.dp.roundToPx() })
    // Briefly highlight the target, unless another jump replaced it meanwhile.
    highlightKey.value = key
    delay(1_400L)
    if (highlightKey.value == key) highlightKey.value = null
}
