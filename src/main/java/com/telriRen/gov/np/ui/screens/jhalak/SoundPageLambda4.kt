/*
 * Plain text asking whether to delete this sound, in default style.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda4 {
    val deleteDialogTitle =
        @Composable { Text("Delete this sound?") }
}
