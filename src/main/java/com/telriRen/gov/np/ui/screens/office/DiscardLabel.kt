/*
 * Renders a row item showing the text "Discard changes" in the theme's danger color.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

@Composable private fun RowScope.discardLabel(colors: PaperColors) {
    Text("Discard changes", color = colors.danger)
}
