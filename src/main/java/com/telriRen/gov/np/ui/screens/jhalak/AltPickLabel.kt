/*
 * Labels the gallery option in white, showing a busy text while altBusy is true.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.AltPickLabel(altBusy: MutableState<Boolean>) {
    // Reading altBusy.value here makes the label recompose whenever that flag changes.
    Text(
        text = if (altBusy.value) "Preparing" else "Pick from gallery instead",
        color = Color.White
    )
}
