/*
 * Shows one text label, colored with the palette's danger color, inside a button row.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

// Label of the delete button in the confirm dialog.
@Composable
internal fun RowScope.DeleteButtonContent(
    colors: PaperColors,
) {
        // Both an English and a Nepali string are passed to nl.
        Text(
            text = nl("Delete", "मेटाउनुहोस्"),
            color = colors.danger,
        )
}
