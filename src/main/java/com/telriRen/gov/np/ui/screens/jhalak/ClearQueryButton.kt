/*
 * Shows a clear button only while the query holds text; tapping it empties the shared query state.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearQueryButton(queryState: MutableState<String>) {
    if (queryState.value.isNotEmpty()) {
        IconButton(onClick = { queryState.value = "" }) {
            ClearQueryIcon()
        }
    }
}
