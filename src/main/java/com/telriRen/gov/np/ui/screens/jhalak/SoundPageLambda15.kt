/*
 * Button label reading Cancel, held as a composable that takes and ignores a RowScope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda15 {
    val cancelButtonLabel =
        @Composable { _: RowScope -> Text("Cancel", color = Jx.onDark) }
}
