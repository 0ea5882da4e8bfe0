package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * With a null content description, screen readers skip this icon rather than announcing it.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-24`() {
    Icon(Icons.Filled.Snooze, null)
}
