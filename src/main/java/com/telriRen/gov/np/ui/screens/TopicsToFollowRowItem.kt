/*
 * Draws one suggested-topic chip in a lazy list, with the topic name and an optional reason on the
 * left and a round follow toggle on the right. An impression is reported when the row enters
 * composition. The follow state is read from the shared `followed` map first, and the suggestion's
 * own flag is used only when the map has no entry. Taps go to topicFollowClick along with that map
 * and the caller's coroutine scope. Because `followed` is a snapshot state map, writing to it
 * recomposes the chip.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.RecsEvents
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TopicsToFollowRowItem(
    items: List<RecsApi.TopicSuggestion>,
    index: Int,
    surface: String,
    followed: SnapshotStateMap<String, Boolean>,
    colors: ChatColors,
    coroutineScope: CoroutineScope,
) {
                // The caller must keep `index` within `items`, since a lookup outside that range
                // throws.
                val s = items[index]
                // Reported once per topic slug while the row is in composition.
                LaunchedEffect(s.slug) {
                    // The position is passed as null here, while the list tracker passes each
                    // item's index.
                    RecsEvents.impression(s.slug, surface, null)
                }
                // Optimistic state: show the local override immediately if present,
                // otherwise fall back to whatever the server told us about this row.
                val isFollowed = followed[s.slug] ?: s.followed
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surface)
                        .border(0.5.dp, colors.rule, RoundedCornerShape(14.dp))
                        .padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 160 dp cap keeps long names and reasons from pushing the toggle out of
                    // view. The title is limited to one line without an ellipsis, and the reason
                    // is cut with one.
                    Column(
                        modifier = Modifier.widthIn(max = 160.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            s.display,
                            color = colors.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        // The reason line is left out when it is null, empty or only whitespace,
                        // so the chip then shows just the title.
                        s.reason?.takeIf { it.isNotBlank() }?.let { reason ->
                            Text(
                                reason,
                                color = colors.faint,
                                fontSize = 11.5.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(if (isFollowed) colors.rule else colors.accent)
                            .clickable { TopicFollowToggle(isFollowed, followed, s, coroutineScope)() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Every visual of the toggle switches on isFollowed. A followed topic
                        // shows a check on the rule colour with ink tint, and an unfollowed one
                        // shows a plus on the accent colour.
                        Icon(
                            imageVector = if (isFollowed) Icons.Filled.Check else Icons.Filled.Add,
                            contentDescription = if (isFollowed) {
                                nl("Following ${s.label}", "${s.label} फलो गर्दै")
                            } else {
                                nl("Follow ${s.label}", "${s.label} फलो गर्नुहोस्")
                            },
                            modifier = Modifier.size(16.dp),
                            tint = if (isFollowed) colors.ink else colors.onAccent,
                        )
                    }
                }
}
