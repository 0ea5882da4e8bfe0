/*
 * Holds a flag icon with a null content description, so screen readers treat it as decorative and
 * skip it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens7 {
    @JvmField
    val flagIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.OutlinedFlag, contentDescription = null) }
}
