/*
 * Shows the word Delete as text in the palette's danger color.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun DeleteTextContent(
    c: PaperColors,
) {
    Text("Delete", color = c.danger)
}
