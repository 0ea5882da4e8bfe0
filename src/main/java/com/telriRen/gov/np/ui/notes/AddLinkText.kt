/*
 * Composable object that shows the fixed text "Add a link" when invoked.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AddLinkText {
    @Composable
    operator fun invoke() {
        Text("Add a link")
    }
}
