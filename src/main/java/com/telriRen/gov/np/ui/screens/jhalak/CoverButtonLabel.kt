/*
 * Wraps cover-URL state in a callable composable label that recomposes when that state changes.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CoverButtonLabel(private val coverUrl: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // Only a null URL shows "Choose"; any set URL shows "Change".
        Text(
            if (coverUrl.value != null) "Change" else "Choose",
            color = Jx.accent,
        )
    }
}
