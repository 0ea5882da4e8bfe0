/*
 * Shows an outlined person-search icon tinted ink3. Its null content description lets
 * accessibility services treat it as decorative.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
private fun PersonSearchIcon(p: PaperColors) {
    Icon(
        Icons.Outlined.PersonSearch, contentDescription = null, tint = p.ink3
    )
}
