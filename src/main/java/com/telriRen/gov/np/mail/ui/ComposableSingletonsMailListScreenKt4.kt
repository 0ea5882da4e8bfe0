package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Accessibility services read "Search mail" aloud, because the icon alone has no label.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-4`() {
    Icon(Icons.Filled.Search, "Search mail")
}
