package com.telriRen.gov.np.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Cancel button label in theme ink.
 */
@Composable
internal fun CancelButtonContent(c: PaperColors) {
    Text("Cancel", color = c.ink)
}
