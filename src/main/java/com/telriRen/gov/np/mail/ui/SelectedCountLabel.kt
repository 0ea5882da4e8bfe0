/*
 * Shows the selection count; reading size from snapshot state recomposes the text whenever entries
 * are added or removed.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

private class SelectedCountLabel(private val selected: SnapshotStateList<String>) {
    @Composable
    fun Content() {
        Text(selected.size.toString())
    }
}
