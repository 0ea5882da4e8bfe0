/*
 * Draws the visibility-off icon with no description and no tint, so screen readers skip it and it
 * follows the content color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent4() {
    Icon(Icons.Filled.VisibilityOff, null)
}
