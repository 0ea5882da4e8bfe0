/*
 * Draws the bar-chart icon from the shared showCharts state, so its tint follows whatever code
 * toggles that state; nothing here changes it.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** Tinted green when the charts panel is shown. */
@Composable
internal fun ShowChartsIcon(
    colors: PaperColors,
    showCharts: MutableState<Boolean>,
) {
    // Reading showCharts.value during composition makes the icon recompose when the value flips
    // between true and false, which switches the tint between green and ink3.
    Icon(
        Icons.Outlined.BarChart,
        nl("Show charts", "चार्ट देखाउनुहोस्"),
        Modifier.size(20.dp),
        if (showCharts.value) colors.green else colors.ink3,
    )
}
