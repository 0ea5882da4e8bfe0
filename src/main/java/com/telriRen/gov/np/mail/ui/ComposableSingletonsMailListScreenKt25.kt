package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no parameters, so this label never changes between call sites.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-25`() {
    Text("Move to")
}
