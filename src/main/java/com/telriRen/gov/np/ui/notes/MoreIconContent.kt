/*
 * Renders the vertical three-dot icon in ink, labelled More for screen readers.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun MoreIconContent(
    c: PaperColors,
) {
    Icon(Icons.Filled.MoreVert, "More", tint = c.ink)
}
