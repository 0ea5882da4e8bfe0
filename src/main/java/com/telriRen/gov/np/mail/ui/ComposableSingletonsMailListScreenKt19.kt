package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no inputs, so this label text is fixed for every caller.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-19`() {
    Text("Back to DigiNepal")
}
