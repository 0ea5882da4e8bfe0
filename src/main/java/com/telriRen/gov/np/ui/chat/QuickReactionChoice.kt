/*
 * Lays out one tappable tile per quick reaction inside a flow row, each showing a reaction glyph
 * over a one-line label. The current reaction is compared with each kind to ring and tint its
 * circle in the accent colour, and a tap reports the kind's wire value through onPick.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FlowRowScope.QuickReactionChoice(
    cur: ReactionKind?,
    onPick: (String?) -> Unit,
    c: ChatColors,
) {
    // Tiles follow the order of ReactionKind.quickReactionChoices; a null cur leaves every tile
    // unselected.
    ReactionKind.quickReactionChoices.forEach { kind ->
        val selected = cur == kind
        // The fixed 62dp width keeps every tile the same width whatever the label length.
        Column(
            Modifier
                .width(62.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = kind.label) {
                    // Love is passed as null instead of its wire value.
                    onPick(if (kind == ReactionKind.Love) null else kind.wire)
                }
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Unselected circles still get a zero-width transparent border, so only the colour and
            // width change with selection.
            Box(
                Modifier
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(if (selected) c.accent.copy(alpha = 0.16f) else Color.Transparent)
                    .border(if (selected) 2.dp else 0.dp, if (selected) c.accent else Color.Transparent, CircleShape),
                Alignment.Center,
            ) { ReactionGlyph(kind.wire, 30.dp) }
            // Long labels are cut to one line with an ellipsis so they fit within the 62dp tile.
            Text(kind.label, color = c.muted, fontSize = 10.5.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}
