/*
 * Fixed "Done" label that can only be called within a RowScope; of these row labels it alone uses
 * Dn.green rather than Dn.ink.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** "Done" button label, in green and semi-bold. */
@Composable
internal fun RowScope.DigiNumberDone() {
    Text(
        "Done",
        color = com.telriRen.gov.np.ui.screens.Dn.green,
        fontWeight = FontWeight.SemiBold,
    )
}
