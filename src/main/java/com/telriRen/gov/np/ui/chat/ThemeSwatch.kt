/*
 * Draws one selectable cell of the theme picker: a ringed icon slot above a small label. The
 * selectable modifier handles the click and marks the cell as selected for accessibility. The chat
 * colours decide how a selected cell looks.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One choice of the theme picker: its [icon] in a ring (accent-coloured while [selected]) above
 * its [label].
 */
@Composable
internal fun ThemeSwatch(label: String, selected: Boolean, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // The accent, ink and muted colours come from the current chat palette.
    val c = LocalChatColors.current
    Column(
        Modifier.selectable(selected, onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Unselected cells still get a 2dp border, only transparent. Every cell therefore keeps
        // the same 52dp ring, and nothing shifts when the selection moves.
        Box(
            Modifier.size(52.dp).border(2.dp, if (selected) c.accent else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) { icon() }
        // The label is ink while selected and muted otherwise, matching the ring.
        Text(label, color = if (selected) c.ink else c.muted, fontSize = 11.sp)
    }
}
