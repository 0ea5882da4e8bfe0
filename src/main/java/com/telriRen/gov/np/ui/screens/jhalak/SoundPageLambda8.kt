/*
 * Plain text reading Report sound, in default style, taking no scope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda8 {
    val reportDialogTitle =
        @Composable { Text("Report sound") }
}
