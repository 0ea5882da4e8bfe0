/*
 * Composable object whose invoke shows the fixed text "Remind me".
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RemindMeText {
    @Composable
    operator fun invoke() {
        Text("Remind me")
    }
}
