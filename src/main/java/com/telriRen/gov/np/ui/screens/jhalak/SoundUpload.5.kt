package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * The caller owns the selection. This only reports the chosen id through onSelect and keeps just
 * the open/closed state.
 */
@Composable
fun CategoryDropdown(
    categories: List<JhalakApi.SoundCategory>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Shows the title, plus " · " and title_ne when that is not blank. If selectedId matches no
    // category, for example before the list has loaded, the raw id is shown instead, and null
    // shows the prompt.
    val selectedTitle = categories.firstOrNull { it.id == selectedId }
        ?.let { c ->
            "${c.title}${c.title_ne?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
        } ?: (selectedId ?: "Choose a category")

    // The Box anchors the DropdownMenu to the row, so the menu opens against it.
    Box {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Jx.darkCard)
                .border(1.dp, Jx.darkLine, RoundedCornerShape(10.dp))
                .clickable { open = true }
                .padding(14.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Category (required)", color = Jx.onDark2, fontSize = 12.sp)
                Text(selectedTitle, color = Jx.onDark, fontSize = 15.sp)
            }
            Icon(Icons.Filled.ArrowDropDown, null, tint = Jx.onDark2)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // An empty list gets one placeholder item that only closes the menu and never calls
            // onSelect.
            if (categories.isEmpty()) {
                DropdownMenuItem(text = { Text("(loading…)") }, onClick = { open = false })
            }
            categories.forEach { c ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                c.title,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The spacer is added only together with a non-blank title_ne, so
                            // titles without one have no trailing gap.
                            c.title_ne?.takeIf { it.isNotBlank() }?.let {
                                Spacer(Modifier.size(8.dp))
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Jx.onDark2,
                                )
                            }
                        }
                    },
                    onClick = {
                        onSelect(c.id)
                        open = false
                    },
                )
            }
        }
    }
}
