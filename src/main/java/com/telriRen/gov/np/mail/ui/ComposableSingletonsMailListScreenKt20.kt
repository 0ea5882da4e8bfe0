package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored icon flips in right-to-left layouts, and the null description keeps it silent.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-20`() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
}
