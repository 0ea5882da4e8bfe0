/*
 * Draws a rounded, bordered field showing the label of the option whose value equals value, or the
 * placeholder when none does, and drops down every option when tapped. Whether the menu is open is
 * kept in remembered local state. Picking an item closes the menu and hands the chosen value to
 * onValueChange. The field shows a new label only once the caller passes that value back in.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.paper

/** One choice of a [Select]: the stored value and the text shown for it. */
data class SelectOption(val value: String, val label: String)

/** A compact drop-down picker; shows the chosen option's label, or [placeholder]; [size] "sm" draws it smaller. */
@Composable
fun Select(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    options: List<SelectOption>,
    placeholder: String = "",
    size: String = "md",
) {
    val p = paper()
    /**
     * Remembered so it survives recomposition; the row's tap sets it true, and dismissing or
     * picking an item sets it false.
     */
    var open by remember { mutableStateOf(false) }
    /**
     * Any size other than "sm", the default "md" included, gets the larger padding and 14sp text.
     */
    val small = size == "sm"
    /**
     * The Box anchors the DropdownMenu to the row, so the menu opens at the field.
     */
    Box(modifier) {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp)).background(p.surface2)
                .border(0.5.dp, p.border, RoundedCornerShape(10.dp))
                .clickable { open = true }
                .padding(horizontal = if (small) 10.dp else 12.dp, vertical = if (small) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // If several options share the value, the first one's label is shown; with no options
            // or no match it falls back to placeholder. The weight with fill = false lets a long
            // label shrink and end in an ellipsis, so the arrow stays visible without the row
            // being stretched.
            Text(options.firstOrNull { it.value == value }?.label ?: placeholder, color = p.ink,
                fontSize = if (small) 12.sp else 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(16.dp), tint = p.ink3)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = p.surface) {
            // Items follow the order of options; each click closes the menu before reporting, so
            // the callback runs with the menu already shut.
            options.forEach { o ->
                DropdownMenuItem(
                    text = { Text(o.label, color = if (o.value == value) p.green else p.ink) },
                    onClick = { open = false; onValueChange(o.value) },
                )
            }
        }
    }
}
