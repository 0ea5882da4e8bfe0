/*
 * Shows the label "Delete" in the Jx.live color, inside a row-scoped content slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.StoriesViewerLambda11() {
    Text(
        text = "Delete",
        color = Jx.live
    )
}
