/*
 * Draws the add button's label inside a Row: a 16dp outlined plus icon, a 4dp gap, then bilingual
 * text, with the icon and text tinted the palette's green.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** "+ Add a limit" label of the add button. */
internal class BudgetBlockAddLabel(private val p: PaperColors) {
    /**
     * As a RowScope extension it can only be called inside a Row's content.
     */
    @Composable
    fun RowScope.Content() {
        // A null contentDescription keeps the icon out of accessibility reading, so the text
        // carries the meaning.
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = p.green)
        Spacer(Modifier.width(4.dp))
        Text(nl("Add a limit", "सीमा थप्नुहोस्"), color = p.green)
    }
}
