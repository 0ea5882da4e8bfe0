package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no parameters, so the label renders identically wherever this is placed.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-17`() {
    Text("Settings")
}
