/*
 * Shows an 18.dp check icon in the primary token tint when the theme preference ThemeMode.pref
 * equals k, otherwise an empty spacer of the same size.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.theme.ThemeMode
import com.telriRen.gov.np.ui.theme.Tokens

@Composable
internal fun AccountMenuCheckSlot(k: String) {
    // The match is plain string equality, so every entry whose k equals the stored preference
    // shows the check.
    if (ThemeMode.pref == k) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Tokens.primary,
        )
    } else {
        // Keeps labels aligned when the entry is not checked.
        Spacer(Modifier.size(18.dp))
    }
}
