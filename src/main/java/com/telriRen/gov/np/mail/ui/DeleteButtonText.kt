/*
 * Shows the fixed label "Delete" in the palette's danger color, callable only inside a Row scope.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun RowScope.DeleteButtonText(p: PaperColors) {
    Text(text="Delete", color=p.danger)
}
