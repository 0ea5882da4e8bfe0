/*
 * Renders a row label as Text, picking its color from the palette.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.material3.Text

private class DocRowLabelText(
    private val label: String,
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        Text(
            label,
            color = if (label == "Delete") colors.danger else colors.ink,
        )
    }

}
