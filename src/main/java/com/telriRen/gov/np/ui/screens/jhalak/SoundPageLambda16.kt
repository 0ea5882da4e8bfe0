/*
 * Button label reading Save, coloured from Jx, as a composable taking an unused RowScope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda16 {
    val saveButtonLabel =
        @Composable { _: RowScope -> Text("Save", color = Jx.accent) }
}
