/*
 * Draws one circular chip per custom accent inside a flow row, filled with that accent's
 * light-theme color. Tapping a chip writes the accent name into the shared state, and the chip
 * whose name matches that state is drawn as selected.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.ChatSafety

internal class ThemePickerAccents(
    private val c: ChatColors,
    private val accentDelegate: MutableState<String>,
) {
    @Composable operator fun invoke(it: FlowRowScope) {
        ChatSafety.customAccents.forEach { acc ->
            val accColor = ChatSafety.customTheme(acc).light.accent
            // The match ignores case, so a stored value that differs only in letter case still
            // marks this chip as selected.
            val isSel = acc.equals(accentDelegate.value, ignoreCase = true)
            // A selected chip gets a 3dp ring in the ink color, while the others get a zero-width
            // transparent border.
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(accColor)
                    .border(if (isSel) 3.dp else 0.dp, if (isSel) c.ink else Color.Transparent, CircleShape)
                    .clickable(onClickLabel = acc) { accentDelegate.value = acc },
                contentAlignment = Alignment.Center,
            ) {
                // The check mark's tint is worked out from the chip's fill by onColor.
                if (isSel) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint =
                    ChatSafety.onColor(accColor))
            }
        }
    }
}
