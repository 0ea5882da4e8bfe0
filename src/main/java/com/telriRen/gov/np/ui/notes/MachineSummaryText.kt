/*
 * Composable object that shows the fixed text "Machine summary" when invoked.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MachineSummaryText {
    @Composable
    operator fun invoke() {
        Text("Machine summary")
    }
}
