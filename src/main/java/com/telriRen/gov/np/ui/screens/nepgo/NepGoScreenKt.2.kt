/*
 * Draws equal-width tabs across the padded width and keeps one indicator bar in step with the tab
 * whose key equals selected. BoxWithConstraints supplies the width that sets both the tab slot and
 * the indicator's animated offset. Taps only report a key through onSelect, so the highlight and
 * the indicator move only once the caller passes that key back as selected.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Row of tabs with their icons and labels, an attention dot for tabs in [badges],
 * and a sliding indicator under the selected tab.
 */
@Composable
fun TabBar(
    tabs: List<NgTab>,
    selected: String,
    dark: Boolean = false,
    badges: Set<String> = emptySet(),
    onSelect: (String) -> Unit,
) {
    // Icon and label share these two tints, so the selected tab differs from the others by colour
    // as well as by label weight.
    val on = if (dark) Color.White else Ng.ink
    val off = if (dark) Color.White.copy(.55f) else Ng.muted
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
    ) {
        // maxWidth here already excludes the 8dp side padding, so each slot matches one weight(1f)
        // column below; for example, 360dp across 4 tabs gives 90dp.
        val tabW = maxWidth / tabs.size
        // Returns -1 when no tab has the selected key.
        val idx = tabs.indexOfFirst { it.key == selected }
        // maxOf clamps a missing key to slot 0, so the indicator then rests under the first tab;
        // with 90dp slots and index 2 the spring moves toward 180dp.
        val x by animateDpAsState((tabW.value * maxOf(idx, 0)).dp, spring(dampingRatio = .8f, stiffness = 500f), label = "tabx")
        Column {
            Row(Modifier.fillMaxWidth()) {
                tabs.forEach { t ->
                    val isSel = t.key == selected
                    // The badge check drives both the visible dot and the spoken state, so screen
                    // readers get the same cue as sighted users.
                    val needsAttention = t.key in badges
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(Ng.shapeSm)
                            .selectable(selected = isSel, onClick = { onSelect(t.key) }, role = Role.Tab)
                            .semantics {
                                if (needsAttention) {
                                    stateDescription = "Needs attention"
                                }
                            }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box {
                            // contentDescription is null because the label text beneath already
                            // names the tab.
                            Icon(
                                t.icon,
                                null,
                                Modifier.size(22.dp),
                                tint = if (isSel) on else off
                            )
                            if (needsAttention) {
                                // The 9dp circle is filled with Ng.ink when dark and Ng.paper
                                // otherwise, then padded 1.5dp, which leaves a 6dp red dot with a
                                // thin outer ring.
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(x = 3.dp, y = (-2).dp)
                                        .size(9.dp)
                                        .clip(CircleShape)
                                        .background(if (dark) Ng.ink else Ng.paper)
                                        .padding(1.5.dp)
                                        .clip(CircleShape)
                                        .background(Ng.red)
                                )
                            }
                        }
                        Spacer(Modifier.height(3.dp))
                        // maxLines = 1 keeps every tab the same height, so the indicator row sits
                        // at one fixed level.
                        Text(
                            t.label,
                            color = if (isSel) on else off,
                            fontSize = 11.5.sp,
                            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 2.dp)
                        )
                    }
                }
            }
            // The bar spans 60% of a slot and is shifted by 20% to centre it; with a 90dp slot at
            // 180dp it starts at 198dp and is 54dp wide.
            Box(
                Modifier
                    .offset(x = x + tabW * .2f)
                    .width(tabW * .6f)
                    .height(2.5.dp)
                    .background(if (dark) Color(0xFF3FB67A) else Ng.ink),
            )
        }
    }
}
