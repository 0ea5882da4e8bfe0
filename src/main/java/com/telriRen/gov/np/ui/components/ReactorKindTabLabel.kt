/*
 * Draws one reaction tab's label as the reaction glyph at 18 dp, a 4 dp gap, and then the text nn.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.chat.ReactionGlyph

@Composable
private fun RowScope.ReactorKindTabLabel(
    k: String,
    nn: String,
    pal: RxPalette,
    tab: MutableState<String>,
) {
    ReactionGlyph(k, 18.dp)
    Spacer(Modifier.width(4.dp))
    // Selection is tested against k, so a reaction's tab is keyed by its reaction key and its text
    // turns white only when that key is selected.
    Text(nn, color = if (tab.value == k) Color.White else pal.ink,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
