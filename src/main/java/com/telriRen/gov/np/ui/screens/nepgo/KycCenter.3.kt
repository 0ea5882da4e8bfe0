/*
 * Renders one goal from its parameters alone, holding no state. The header's tile colour and pill
 * follow the ready flag and the needs' states. While the goal isn't ready, each need gets its own
 * clickable row that passes that need back through onNeed.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.NepGoApi

// Goal row: an icon, a title, a status pill and, when not ready, the list of
// needs with their states.
@Composable
internal fun GoalRow(
    icon: ImageVector,
    title: String,
    ready: Boolean,
    needs: List<NepGoApi.Need>,
    onNeed: (NepGoApi.Need) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(Ng.shapeSm)
                    .background(if (ready) Ng.greenTint else Ng.paper),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(19.dp), tint = if (ready) Ng.green else Ng.ink)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, Modifier.weight(1f), color = Ng.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
            Spacer(Modifier.width(8.dp))
            // A goal is in review only when there is at least one need and every need is pending.
            // The isNotEmpty check is needed because all() is true on an empty list.
            val inReview = needs.isNotEmpty() && needs.all { it.state == "pending" }
            when {
                // Ready is checked before in review. Otherwise the count skips pending needs: one
                // pending and two other needs reads "2 to do", and an empty list reads "0 to do".
                ready -> Pill("Ready", Ng.green, Ng.greenTint, NgIcons.check)
                inReview -> Pill("In review", Ng.amber, Ng.amberTint, NgIcons.clock)
                else -> Pill("${needs.count { it.state != "pending" }} to do", Ng.ink, Color(0xFFEFEBE3))
            }
        }
        // Need rows and their click targets appear only while not ready. The 46 dp start padding
        // equals the 34 dp tile plus the 12 dp spacer, so the text lines up under the title.
        if (!ready) needs.forEach { n ->
            Row(
                Modifier.fillMaxWidth().padding(start = 46.dp, top = 6.dp)
                    .clip(Ng.shapeSm).clickable(onClickLabel = "Open ${n.label}") { onNeed(n) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank label falls back to the kind with underscores turned into spaces, passed
                // through cap; for example, kind id_card gives cap("id card").
                Text((n.label.ifBlank { cap(n.kind.replace('_', ' ')) }),
                    Modifier.weight(1f), color = Ng.muted, fontSize = 13.sp, lineHeight = 18.sp)
                Spacer(Modifier.width(8.dp))
                KycChip(n.needState())
            }
        }
    }
}
