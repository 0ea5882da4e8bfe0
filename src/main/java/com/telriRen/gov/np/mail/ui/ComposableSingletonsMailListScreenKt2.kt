package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Passing null as the content description leaves this icon unannounced by screen readers.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-2`() {
    Icon(Icons.Filled.SelectAll, null)
}
