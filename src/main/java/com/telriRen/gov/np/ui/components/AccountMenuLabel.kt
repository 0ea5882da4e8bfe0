/*
 * Shows menu entry text at a fixed 14.sp, taking the rest of its style from the surrounding theme.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun AccountMenuLabel(label: String) {
    Text(label, fontSize = 14.sp)
}
