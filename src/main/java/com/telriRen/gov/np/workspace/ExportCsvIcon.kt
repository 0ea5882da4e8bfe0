/*
 * Draws the CSV download icon with a tint that depends on whether the visible entry list is empty;
 * it only draws and attaches no click handling.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** Dimmed when there is nothing to export. */
@Composable
internal fun ExportCsvIcon(
    visible: List<Entry>,
    colors: PaperColors,
) {
    // A non-empty list gets ink2; an empty list gets ink3 at 40% alpha.
    Icon(
        Icons.Outlined.FileDownload,
        nl("Export CSV", "CSV निर्यात"),
        Modifier.size(20.dp),
        if (visible.isNotEmpty()) colors.ink2 else colors.ink3.copy(alpha = 0.4f),
    )
}
