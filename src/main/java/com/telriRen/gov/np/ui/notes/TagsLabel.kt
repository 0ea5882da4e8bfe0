/*
 * Composable object whose invoke shows the fixed label "Tags".
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TagsLabel {
    @Composable
    operator fun invoke() {
        Text("Tags")
    }
}
