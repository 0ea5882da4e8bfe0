package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Screen readers announce this as "More", but only the icon is drawn.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-5`() {
    Icon(Icons.Filled.MoreVert, "More")
}
