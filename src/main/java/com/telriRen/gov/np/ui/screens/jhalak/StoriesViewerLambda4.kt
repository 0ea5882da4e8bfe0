/*
 * Shows "Open chat" in a fixed color literal rather than white, inside a row content slot.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.StoriesViewerLambda4() {
    Text(
        text = "Open chat",
        color = Color(0xFF7FC8A0)
    )
}
