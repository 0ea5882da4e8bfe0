/*
 * Renders "Cancel" as Text, callable only within a RowScope through its extension invoke.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CancelEditButtonText {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancel")
    }
}
