package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A fixed label with no parameters, so it is identical on every composition.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-23`() {
    Text("Snooze")
}
