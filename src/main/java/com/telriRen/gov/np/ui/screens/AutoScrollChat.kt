package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.chat.ChatListItem
import com.telriRen.gov.np.ui.chat.ChatMsg

internal suspend fun autoScrollChat(
    items: List<ChatListItem>,
    newest: ChatMsg?,
    lastNewest: Array<String?>,
    listState: LazyListState,
    stick: BooleanArray,
    initialScrolledState: MutableState<Boolean>,
    unreadBelowState: MutableIntState,
) {
    if (items.isEmpty()) return
    val newestKey = newest?.key
    val newComingIn = newest != null && newestKey != lastNewest[0]
    lastNewest[0] = newestKey
    when {
        !initialScrolledState.value -> {
            listState.scrollToItem(items.lastIndex)
            initialScrolledState.value = true
        }
        stick[0] -> listState.animateScrollToItem(items.lastIndex)
        // Incoming messages while scrolled up only raise the unread counter.
        newComingIn && newest?.incoming == true -> unreadBelowState.intValue += 1
        newComingIn -> listState.animateScrollToItem(items.lastIndex)
    }
}
