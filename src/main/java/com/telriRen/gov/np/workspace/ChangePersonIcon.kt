/*
 * Draws an outlined Close icon tinted ink2. Its accessibility description comes from nl with three
 * wordings and reads Change person, not close.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
private fun ChangePersonIcon(p: PaperColors) {
    Icon(
        Icons.Outlined.Close, contentDescription = nl(
            "Change person", "व्यक्ति बदल्नुहोस्", "व्यक्ति बदलें"
        ), tint = p.ink2
    )
}
