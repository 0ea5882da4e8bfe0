/*
 * Holds a white vertical three-dot icon labelled "More" for screen readers; it takes no RowScope,
 * so it fits a plain composable slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsLiveScreens5 {
    @JvmField
    val moreIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.MoreVert, "More", tint = Color.White) }
}
