package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Unlike the decorative icons, this one is announced as "More" because it has no visible text.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-22`() {
    Icon(Icons.Filled.MoreVert, "More")
}
