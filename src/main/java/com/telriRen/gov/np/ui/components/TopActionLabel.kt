package com.telriRen.gov.np.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun TopActionLabel(action: TopAction) {
    // Matches AccountMenuLabel's 14.sp so both menus' text sizes agree.
    Text(action.label, fontSize = 14.sp)
}
