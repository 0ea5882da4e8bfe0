/*
 * Renders the green 13sp label for the add-all button, as a RowScope extension so it can sit
 * inside a button's content row.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** Label of the “Add all as suggested” button. */
@Composable fun RowScope.AddAllButtonContent(colors: PaperColors) {
    // Both the English and Nepali texts are handed to nl.
    Text(nl("Add all as suggested", "सुझाव अनुसार सबै थप्नुहोस्"), color = colors.green, fontSize = 13.sp)
}
