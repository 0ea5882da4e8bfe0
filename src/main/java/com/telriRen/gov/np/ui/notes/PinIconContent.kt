/*
 * Draws a pin icon whose style, label and tint follow the shared pinned state, which is read but
 * never written here.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun PinIconContent(
    c: PaperColors,
    pinned: MutableState<Boolean>,
) {
    // Pinned gives a filled icon, the label Unpin and a green tint; unpinned gives an outlined
    // icon, Pin and ink.
    Icon(
        if (pinned.value) Icons.Filled.PushPin else Icons.Outlined.PushPin,
        if (pinned.value) "Unpin" else "Pin",
        tint = if (pinned.value) c.green else c.ink,
    )
}
