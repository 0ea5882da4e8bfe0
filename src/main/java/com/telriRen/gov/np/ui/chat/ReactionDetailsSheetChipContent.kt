/*
 * Draws a chip's row content from a reaction pill, a display name, a color set and a tab state
 * that other code shares. The label reads tabState.value inside the composable, so the label
 * recolors when the selected tab id changes.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Chip label: reaction glyph followed by its name, accented while its tab is selected.
internal class ReactionDetailsSheetChipContent(
    private val pill: ReactionLogic.Pill,
    private val name: String,
    private val colors: ChatColors,
    private val tabState: MutableState<String>
) {

    /**
     * This is a RowScope extension, so it can only be called inside a Row's content.
     */
    @Composable
    fun RowScope.Content() {
        // The pill's wire value picks the glyph, drawn at 18 dp.
        com.telriRen.gov.np.ui.chat.ReactionGlyph(pill.wire, 18.dp)
        Spacer(Modifier.width(4.dp))
        // The color is chosen by exact string match: accent only when the tab state equals this
        // pill's id, otherwise muted.
        Text(
            text = name,
            color = if (tabState.value == pill.id) colors.accent else colors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
