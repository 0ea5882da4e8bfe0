/*
 * Shows a small accent-coloured spinner inside a Row while a shared busy flag is true.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class BusyIndicatorSlot(
    private val colors: ChatColors,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke(color: Color) {
        // Reading busy.value here subscribes this composable to the flag, so changing it adds or
        // removes the spinner on recomposition.
        if (busy.value) {
            // Padding is applied after the 20dp size, so the spinner gets 16dp of width and 20dp
            // of height.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp).padding(end = 4.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        }
    }
}
