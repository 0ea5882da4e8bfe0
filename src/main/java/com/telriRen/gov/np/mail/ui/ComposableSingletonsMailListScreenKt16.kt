package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no arguments, so this question text is the same on every call.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-16`() {
    Text("Delete forever?")
}
