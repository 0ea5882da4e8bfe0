package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * With a null content description, this icon conveys nothing to screen readers.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-27`() {
    Icon(Icons.Filled.Report, null)
}
