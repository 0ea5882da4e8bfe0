package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope parameter is unused, so no row weight or alignment applies.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-15`(it: RowScope) {
    Text("Cancel")
}
