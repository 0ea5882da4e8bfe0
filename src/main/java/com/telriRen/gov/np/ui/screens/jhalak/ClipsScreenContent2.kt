/*
 * Draws the outlined info icon as decoration, with no description and a tint taken from the
 * surrounding content color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent2() {
    Icon(Icons.Outlined.Info, null)
}
