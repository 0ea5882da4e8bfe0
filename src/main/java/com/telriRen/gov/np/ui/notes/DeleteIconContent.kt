/*
 * Renders the outlined delete icon in the palette's danger tint.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun DeleteIconContent(
    c: PaperColors,
) {
    // A null content description marks the icon decorative, so screen readers skip it.
    Icon(Icons.Outlined.Delete, null, tint = c.danger)
}
