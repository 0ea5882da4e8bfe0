/*
 * Shows "View profile" in white. The RowScope receiver means only row content slots can host it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.StoriesViewerLambda3() {
    Text(
        text = "View profile",
        color = Color.White
    )
}
