/*
 * Shows the fixed example text "e.g. #budget #team" as a Composable Text.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TagsPlaceholderText {
    @Composable
    operator fun invoke() {
        Text("e.g. #budget #team")
    }
}
