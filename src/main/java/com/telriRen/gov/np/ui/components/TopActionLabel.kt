/*
 * Gives whatever action.label() emits a 14.sp font size, keeping the rest of the current text
 * style.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun TopActionLabel(action: TopAction) {
    ProvideTextStyle(LocalTextStyle.current.copy(fontSize = 14.sp)) { action.label() }
}
