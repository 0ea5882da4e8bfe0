/*
 * Shows the fixed "Add" label; its RowScope receiver allows calls only inside row-scoped content.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AddButtonText {
    @Composable
    operator fun RowScope.invoke() {
        Text("Add")
    }
}
