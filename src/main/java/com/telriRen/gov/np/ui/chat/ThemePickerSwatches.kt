/*
 * Renders theme swatches in a flow row and records the tapped theme's id in shared state. A swatch
 * shows as selected when its id equals that state.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatPaint
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

internal class ThemePickerSwatches(
    private val list: List<ChatSafety.ThemeRef>,
    private val selId: MutableState<String>,
) {
    @Composable operator fun invoke(it: FlowRowScope) {
        // One swatch per built-in theme + a "Custom" swatch for the user's own.
        list.forEach { ref ->
            ThemeSwatch(ref.name, selId.value == ref.id, themeSwatchLabel(ref)) {
                // Only the id is stored here, not the ThemeRef itself.
                selId.value = ref.id
            }
        }
        // Custom selection is the literal id "custom", and its label is a paint icon rather than
        // the result of themeSwatchLabel.
        ThemeSwatch(nl("Custom", "आफ्नै"), selId.value == "custom", { Icon(Icons.Filled.FormatPaint, contentDescription = null, tint = Color(
            0xFF_F5_F7_FA), modifier = Modifier.size(14.dp)) }) {
            selId.value = "custom"
        }
    }
}
