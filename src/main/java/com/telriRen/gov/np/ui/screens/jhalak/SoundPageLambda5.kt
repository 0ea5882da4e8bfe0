/*
 * Plain text saying the sound leaves the library while videos that used it keep audio.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda5 {
    val deleteDialogText =
        @Composable { Text("It disappears from the library. Videos that already used it keep their audio.") }
}
