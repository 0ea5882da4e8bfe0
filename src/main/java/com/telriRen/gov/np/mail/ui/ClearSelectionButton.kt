/*
 * Renders a close icon button that empties the selection list passed in; because the list is
 * snapshot state, anything reading it recomposes once it is cleared.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ClearSelectionButton(private val selected: SnapshotStateList<String>) {
    @Composable
    fun Content() {
        IconButton(onClick = { selected.clear() }) {
            Icon(Icons.Filled.Close, contentDescription = "Clear selection")
        }
    }
}
