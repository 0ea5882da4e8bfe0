/*
 * Shows the "Delete this clip?" question as plain text in the default style.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent10() {
    Text("Delete this clip?")
}
