package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.ChatListItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the thread to the row with [key] and highlights it briefly; an unknown key does nothing. */
internal fun jumpTo(
    items: List<ChatListItem>,
    scope: CoroutineScope,
    listState: LazyListState,
    density: Density,
    highlightKey: MutableState<String?>,
    key: String,
) {
    val idx = items.indexOfFirst { it.key == key }
    if (idx < 0) return
    scope.launch { jumpToItem(listState, idx, density, key, highlightKey) }
}

/** The jump-to-latest button over the thread, with the count of unread messages below. */
@Composable
internal fun chatScreenJumpButton(
    colors: ChatColors,
    scope: CoroutineScope,
    unreadBelow: MutableIntState,
    listState: LazyListState,
    items: List<ChatListItem>,
) {
    Box(contentAlignment = Alignment.TopEnd) {
        Box(
            Modifier.size(42.dp).clip(CircleShape).background(colors.elevated)
                .border(0.5.dp, colors.rule, CircleShape)
                .clickable(onClickLabel = l10n("Jump to latest")) {
                    unreadBelow.intValue = 0
                    if (items.isNotEmpty()) scope.launch { listState.animateScrollToItem(items.lastIndex) }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.KeyboardArrowDown, l10n("Jump to latest"), Modifier.size(24.dp), tint = colors.ink)
        }
        if (unreadBelow.intValue > 0) {
            Box(
                Modifier.offset(x = 4.dp, y = (-4).dp).clip(RoundedCornerShape(999.dp)).background(colors.accent)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text("${unreadBelow.intValue}", color = colors.onAccent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
