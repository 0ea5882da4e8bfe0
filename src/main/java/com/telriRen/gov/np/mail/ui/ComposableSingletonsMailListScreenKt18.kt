package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description marks this icon decorative, so accessibility services skip it.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-18`() {
    Icon(Icons.Filled.Settings, null)
}
