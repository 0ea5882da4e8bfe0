/*
 * Button label reading Delete, coloured Jx.live, as a composable taking an unused RowScope
 * argument.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda2 {
    val deleteButtonLabel =
        @Composable { _: RowScope -> Text("Delete", color = Jx.live) }
}
