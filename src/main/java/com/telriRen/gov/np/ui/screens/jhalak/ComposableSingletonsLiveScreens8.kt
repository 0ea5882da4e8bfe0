/*
 * Holds a block icon with a null content description, which marks it as decorative so screen
 * readers do not announce it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveScreens8 {
    @JvmField
    val blockIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.Block, contentDescription = null) }
}
