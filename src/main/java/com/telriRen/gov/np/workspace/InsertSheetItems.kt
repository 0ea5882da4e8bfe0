/*
 * Lays out one tappable chip for each entry in TEXT_INSERTS inside the caller's flow row. A tap
 * builds a block from that entry and hands it to onText, and each chip shows the entry's icon and
 * label.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * The opt-in is needed because FlowRowScope belongs to an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.InsertSheetItems(p: PaperColors, onText: (Block) -> Unit) {
    // Chips appear in TEXT_INSERTS order, and make() runs inside the click handler, so a block is
    // built only when its chip is tapped, not during composition.
    TEXT_INSERTS.forEach { insert ->
        Row(
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(p.surface)
                .border(0.5.dp, p.border, RoundedCornerShape(12.dp))
                .clickable { onText(insert.make()) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the label text beside it is what identifies
            // the chip.
            Icon(insert.icon, null, modifier = Modifier.size(18.dp), tint = p.ink2)
            Spacer(Modifier.width(6.dp))
            Text(insert.label(), color = p.ink, fontSize = 14.sp)
        }
    }
}
