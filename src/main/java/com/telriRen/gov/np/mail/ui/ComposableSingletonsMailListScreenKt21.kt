package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Ignores its RowScope argument, so no row-specific modifiers are applied to the label.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-21`(it: RowScope) {
    Text("Edit")
}
