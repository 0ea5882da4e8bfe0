package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.paper

/** Generic scrollable bottom sheet for the loan modals. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanSheet(title: String, sub: String?, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val p = paper()
    // Skipping the partial state opens the sheet straight to full height, so forms never sit
    // half-shown.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = p.bg) {
        // Modifiers after verticalScroll act on the scrolled content, so the keyboard inset
        // lengthens it and the last fields can scroll above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Nested so the 12dp spacing separates the header from the content, not the title from
            // the subtitle.
            Column {
                Text(title, color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (sub != null) Text(sub, color = p.ink3, fontSize = 13.sp)
            }
            content()
        }
    }
}

@Composable fun FieldLabel(text: String) {
    Text(text, color = paper().ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

@Composable fun SegPick(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    val p = paper()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(p.surface2)
            .padding(3.dp),
    ) {
        // Each option gets an equal share of the width. A `selected` that matches no key
        // highlights nothing, and duplicate keys would both highlight.
        options.forEach { (key, label) ->
            val sel = key == selected
            // Clipping before background and clickable keeps the fill and ripple inside the
            // rounded shape.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) p.surface else Color.Transparent)
                    .clickable { onPick(key) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (sel) p.ink else p.ink2,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}
