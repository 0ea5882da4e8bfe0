/*
 * Draws the flag icon from the filled set; because its description is null, accessibility services
 * treat it as decorative.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent6() {
    Icon(Icons.Filled.OutlinedFlag, null)
}
