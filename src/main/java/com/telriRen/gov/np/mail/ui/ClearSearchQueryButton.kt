/*
 * Renders an icon button that resets the shared query state to an empty string.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun ClearSearchQueryButton(q: androidx.compose.runtime.MutableState<String>) {
    // With an empty query the button is left out entirely, so there is nothing to tap.
    if (q.value.isNotEmpty()) {
        IconButton(
            onClick = { q.value = "" },
            content = { Icon(Icons.Filled.Clear, contentDescription = "Clear") }
        )
    }
}
