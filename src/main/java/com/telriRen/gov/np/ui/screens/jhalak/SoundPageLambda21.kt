/*
 * Outlined-flag icon composable whose null content description leaves it without a spoken label of
 * its own.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SoundPageLambda21 {
    val reportIcon =
        @Composable { Icon(Icons.Filled.OutlinedFlag, contentDescription = null) }
}
