/*
 * Draws the edit icon with a null description, so accessibility services treat it as decorative.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent15() {
    Icon(Icons.Filled.Edit, null)
}
