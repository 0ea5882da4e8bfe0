package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.theme.nepaTypography
import com.telriRen.gov.np.ui.theme.paper

// Pill-shaped clickable chip that lays out its content in a row.
@Composable
fun Pill(
    onClick: () -> Unit,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val p = paper()
    // RoundedCornerShape(50) is 50 percent of the height, giving fully round ends. Clip and border
    // share it so the background and ripple stay inside the outline. Clickable comes before
    // padding, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) p.greenTint else p.surface)
            .border(0.5.dp, if (selected) p.green else p.border, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = content,
    )
}

// Dropdown of block actions: insert, move up or down, heading level, delete.
@Composable
private fun BlockMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    block: Block,
    canUp: Boolean,
    canDown: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onInsert: () -> Unit,
    onLevel: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    val p = paper()
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = p.surface) {
        // Every item calls onDismiss before its action, so the menu is always closed whichever
        // entry is picked.
        DropdownMenuItem(
            text = { Text("Insert paragraph after", color = p.ink) },
            onClick = { onDismiss(); onInsert() },
            leadingIcon = { Ico(Icons.Outlined.Add, tint = p.green, size = 16.dp) },
        )
        // Text carries an explicit color, which overrides the menu item's own disabled styling, so
        // the dimmed ink4 is what shows the item is unavailable when canUp is false.
        DropdownMenuItem(
            text = { Text("Move up", color = if (canUp) p.ink else p.ink4) },
            onClick = { onDismiss(); onUp() },
            leadingIcon = { Ico(Icons.Outlined.ArrowUpward, tint = p.ink3, size = 16.dp) },
            enabled = canUp,
        )
        DropdownMenuItem(
            text = { Text("Move down", color = if (canDown) p.ink else p.ink4) },
            onClick = { onDismiss(); onDown() },
            leadingIcon = { Ico(Icons.Outlined.ArrowDownward, tint = p.ink3, size = 16.dp) },
            enabled = canDown,
        )
        // Heading levels 1 to 3 are offered only for heading blocks; the current level is drawn
        // green in both label and icon.
        if (block is Block.Heading) {
            (1..3).forEach { lvl ->
                DropdownMenuItem(
                    text = { Text("Heading $lvl", color = if (block.level == lvl) p.green else p.ink) },
                    onClick = { onDismiss(); onLevel(lvl) },
                    leadingIcon = {
                        Text(
                            "H$lvl",
                            style = MaterialTheme.nepaTypography.monoTiny,
                            color = if (block.level == lvl) p.green else p.ink3,
                        )
                    },
                )
            }
        }
        // Keeps the destructive delete apart from the other actions.
        HorizontalDivider(color = p.border)
        DropdownMenuItem(
            text = { Text("Delete block", color = p.red) },
            onClick = { onDismiss(); onDelete() },
            leadingIcon = { Ico(Icons.Outlined.Delete, tint = p.red, size = 16.dp) },
        )
    }
}
