/*
 * Shows a modal bottom sheet with two sections. The first is a wrapping group of basic block
 * items, drawn by InsertSheetItems and reported through onText. The second is one tappable row per
 * entry of ADDON_KINDS, reported through onAddon with that kind string. Dismissing the sheet calls
 * onClose, and no pick here calls onClose, so the caller decides when to hide it.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

// Bottom sheet for inserting either a basic block or an add-on into the document.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun InsertSheet(
    onText: (Block) -> Unit, onAddon: (String) -> Unit, onClose: () -> Unit,
) {
    // The palette is read once and shared by both sections, so headers, rows and borders use the
    // same colours.
    val p = paper()
    ModalBottomSheet(onDismissRequest = onClose, containerColor = p.bg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(nl("Basic blocks", "आधारभूत ब्लक"), color = p.ink3, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
            // FlowRow wraps block items onto further lines once a line fills the width, with 8dp
            // gaps both across and down.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { InsertSheetItems(p, onText) }
            Spacer(Modifier.height(6.dp))
            Text(nl("Add-ons", "एड-अनहरू"), color = p.ink3, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
            // Rows follow the order of ADDON_KINDS. Clickable comes after clip, so the ripple
            // stays inside the rounded shape. Padding comes after clickable, so the padded edge is
            // tappable too.
            ADDON_KINDS.forEach { k ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(p.surface).border(0.5.dp, p.border, RoundedCornerShape(12.dp))
                        .clickable { onAddon(k) }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ToneIcon(WsIcons.forAddon(k), toneOfAddon(k), 30.dp, 16.dp)
                    Spacer(Modifier.width(10.dp))
                    // Weight 1f gives the text column whatever width is left after the 30dp icon
                    // and the 10dp spacer, so long descriptions wrap instead of pushing the row
                    // wider.
                    Column(Modifier.weight(1f)) {
                        Text(addonName(k), color = p.ink, fontSize = 14.sp,
                            fontWeight = FontWeight.Medium)
                        Text(addonDesc(k), color = p.ink3, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
