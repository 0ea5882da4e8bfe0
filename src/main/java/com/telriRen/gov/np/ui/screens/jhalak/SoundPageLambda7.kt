/*
 * Cancel label in default colour, a composable that takes a RowScope argument and ignores it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda7 {
    val cancelButtonLabel =
        @Composable { _: RowScope -> Text("Cancel") }
}
