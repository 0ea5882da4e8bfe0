/*
 * Renders one live-chat line as a lazy-list item, with a long-press menu of per-line actions. The
 * class holds the chat lines and shared MutableState holders. For each index, invoke draws the
 * sender name and text in a translucent rounded pill. A long-press stores the line's id in
 * lineMenu. Because lineMenu holds a single id, at most one line's menu is open at a time, and
 * dismissing the menu resets it to null. The menu content gets the same state holders, so its
 * actions reach their owners.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.jhalak.JhalakLiveSession

/**
 * One floating live-chat line. A long-press opens a per-line menu, so the viewer
 * can Block / Report / Mute right from the live stage.
 */
class LiveOverlayItem(
    private val items: List<JhalakLiveSession.ChatLine>,
    private val lineMenu: MutableState<Long?>,
    private val signedIn: Boolean,
    private val muted: MutableState<String?>,
    private val reportLine: MutableState<JhalakLiveSession.ChatLine?>,
    private val blockLine: MutableState<JhalakLiveSession.ChatLine?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) { val l = items[index]
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .combinedClickable(onClick = {}, onLongClick = { lineMenu.value = l.id })
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Lines with mine set show the sender name in green; all others show it in white.
                Text(
                    l.name,
                    color = if (l.mine) Color(0xFF7FC8A0) else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(6.dp))
                Text(l.text, color = Color.White, fontSize = 13.sp)
            }
            // Per-line actions, shown while this line's menu is open.
            DropdownMenu(
                expanded = lineMenu.value == l.id,
                onDismissRequest = { lineMenu.value = null },
            ) {
                // The menu content receives every shared state, so it can close the menu and set
                // mute, report or block targets.
                LiveLineMenuContent(
                    l = l, signedIn = signedIn, lineMenu = lineMenu,
                    muted = muted, reportLine = reportLine, blockLine = blockLine,
                )
            }
        }
    }

}
