/*
 * Shows the fixed progress text "Summarising…", ending in a single ellipsis character.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SummarisingText {
    @Composable
    operator fun invoke() {
        Text("Summarising…")
    }
}
