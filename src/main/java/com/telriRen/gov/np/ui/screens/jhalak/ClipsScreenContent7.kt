/*
 * Draws the block icon as decoration, with no description and the surrounding content color as its
 * tint.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent7() {
    Icon(Icons.Filled.Block, null)
}
