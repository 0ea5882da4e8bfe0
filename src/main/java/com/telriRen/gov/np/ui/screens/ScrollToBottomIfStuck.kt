/*
 * Jumps the chat list to its last item only when the keyboard is open and the shared stick flag is
 * set.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import com.telriRen.gov.np.ui.chat.ChatListItem

internal suspend fun scrollToBottomIfStuck(imeOpen: Boolean, stick: BooleanArray, items: List<ChatListItem>, listState: LazyListState) {
    if (imeOpen && stick[0] && items.isNotEmpty()) listState.scrollToItem(items.lastIndex)
}
