/*
 * Renders one selectable chip per category inside a FlowRow so the edit form can pick a category
 * by its key.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * The chip whose key equals cat.value shows as selected, and a click writes that chip's key back
 * to cat. Each chip shows a colour swatch, the Nepali name and a smaller English name. An empty
 * list yields no chips.
 */
@Composable
fun FlowRowScope.editEntryCategoryChips(
    cats: List<Category>, cat: MutableState<String>, p: PaperColors
) = cats.forEach { c ->
    WsChip(selected = cat.value == c.key, onClick = { cat.value = c.key },
        leadingIcon = { Swatch(c.color, 8.dp) }, label = {
            Text(c.ne, color = p.ink, fontSize = 12.sp)
            Text(c.en, color = p.ink3, fontSize = 10.sp)
        })
}
