package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Decorative only: the null content description keeps accessibility services from announcing this
 * icon.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-26`() {
    Icon(Icons.Filled.DriveFileMove, null)
}
