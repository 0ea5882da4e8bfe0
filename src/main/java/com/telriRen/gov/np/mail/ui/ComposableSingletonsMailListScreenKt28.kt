package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static text that takes no inputs, so every caller shows the same label.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-28`() {
    Text("Select all")
}
