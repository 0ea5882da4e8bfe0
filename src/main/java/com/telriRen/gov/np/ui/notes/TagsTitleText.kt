/*
 * Shows the fixed title "Tags", the same text as TagsLabel, from a separate object.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TagsTitleText {
    @Composable
    operator fun invoke() {
        Text("Tags")
    }
}
