/*
 * Row-scoped composable that shows a Cancel label in the ink2 color, built by nl from three
 * wordings.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
private fun RowScope.CancelSheetText(p: PaperColors) {
    Text(
        nl("Cancel", "रद्द", "रद्द करें"), color = p.ink2
    )
}
