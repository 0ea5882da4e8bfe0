/*
 * Renders the date step's NEXT label, green once the picker holds a selected date and faint while
 * none is chosen.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ScheduleDateDialogNextButton(state: DatePickerState) {
    // selectedDateMillis stays null until a day is picked; the result changes only the colour, and
    // the label registers no click itself.
    val canNext = state.selectedDateMillis != null
    Text(
        "NEXT",
        color = if (canNext) Ng.green else Ng.faint,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}
