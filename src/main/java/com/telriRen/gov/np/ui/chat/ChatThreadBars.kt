/*
 * Draws the chat thread's stateless bars: a centred line for system events, a bar that stands in
 * for the composer after a block, and an in-thread search bar. Every colour comes from
 * LocalChatColors, and each label is given as an English and a Nepali string through nl. The
 * caller owns all state: the search query, the current match index and the match count come in as
 * values, and every user action goes back out through a callback.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

/** A centred line in the thread for a system event (rename, theme change, member added …). */
@Composable
fun SystemEventLine(e: ChatSafety.SystemEvent) {
    val c = LocalChatColors.current
    Text(
        e.text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp),
        color = c.faint, fontSize = 12.sp, textAlign = TextAlign.Center,
    )
}

/** Replaces the composer in a chat I blocked: says so and offers to unblock. */
@Composable
fun BlockedComposerBar(handle: String?, name: String, onUnblock: () -> Unit) {
    val c = LocalChatColors.current
    // The background comes before navigationBarsPadding, so the fill also covers the inset area
    // under the system navigation bar.
    Column(Modifier.fillMaxWidth().background(c.bg).navigationBarsPadding()) {
        HorizontalDivider(thickness = 0.5.dp, color = c.rule)
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The handle wins when present and gets an @ in front. For example, handle "ram" shows
            // "@ram", and a null handle falls back to the display name.
            val who = handle?.let { "@$it" } ?: name
            Text(nl("You blocked $who", "तपाईंले $who लाई ब्लक गर्नुभयो"), color = c.muted, fontSize = 13.5.sp)
            Spacer(Modifier.height(8.dp))
            // The clip comes before clickable so the press ripple stays inside the rounded shape.
            // The padding comes after it, so the touch area includes the padding.
            Text(
                nl("Unblock", "अनब्लक"),
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onUnblock)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** In-thread search: query field, "i/n" counter, previous / next match and close. */
@Composable
fun ThreadSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    index: Int,
    count: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val c = LocalChatColors.current
    Column(Modifier.fillMaxWidth().background(c.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // With weight(1f), the pill takes whatever width is left after the three 40 dp icon
            // buttons. The 999 dp radius rounds both ends fully.
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(999.dp)).background(c.surface).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = c.faint)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    // The placeholder and the field share one Box. The field is declared later, so
                    // it draws on top, and the placeholder shows only while the query is empty.
                    if (query.isEmpty()) Text(nl("Search in chat", "च्याटमा खोज्नुहोस्"), color = c.faint, fontSize = 15.sp)
                    BasicTextField(
                        value = query, onValueChange = onQueryChange, singleLine = true,
                        textStyle = TextStyle(color = c.ink, fontSize = 15.sp),
                        cursorBrush = SolidColor(c.accent), modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The counter shows only once there is a query; with no matches it reads 0/0.
                if (query.isNotEmpty()) {
                    // index is zero-based, so index 2 with count 5 reads "3/5". When count is 0,
                    // the index is not used.
                    Text(if (count == 0) "0/0" else "${index + 1}/$count", color = c.muted, fontSize = 12.5.sp)
                }
            }
            // These buttons are never disabled, so onPrev and onNext can be called with zero
            // matches or an empty query. The caller has to handle those cases.
            SearchBarIcon(Icons.Filled.KeyboardArrowUp, nl("Previous", "अघिल्लो"), onPrev)
            SearchBarIcon(Icons.Filled.KeyboardArrowDown, nl("Next", "अर्को"), onNext)
            SearchBarIcon(Icons.Filled.Close, nl("Close", "बन्द"), onClose)
        }
        HorizontalDivider(thickness = 0.5.dp, color = c.rule)
    }
}

@Composable
private fun SearchBarIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = LocalChatColors.current
    // The label serves as both the click-action label and the icon's content description. The 40
    // dp circle gives a larger touch target than the 22 dp icon.
    Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick, onClickLabel = label), contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(22.dp), tint = c.ink)
    }
}
