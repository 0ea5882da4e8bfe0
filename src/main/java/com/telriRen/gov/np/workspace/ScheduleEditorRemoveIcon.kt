/*
 * Draws an 18 dp outlined close icon tinted with p.ink3, using the nl result as its content
 * description for accessibility. The function is private and adds no click handling of its own.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
private fun ScheduleEditorRemoveIcon(p: PaperColors) {
    Icon(
        Icons.Outlined.Close,
        nl("Remove", "हटाउनुहोस्", "हटाएँ"),
        Modifier.size(18.dp),
        tint = p.ink3
    )
}
