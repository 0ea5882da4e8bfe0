package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A class that represents the label of the Set button in the Material 3 Date dialog */

internal class NgDateDialogSetLabel(
    private val state: DatePickerState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null selectedDateMillis means no date is picked yet, so the label stays Ng.faint until
        // a selection turns it Ng.green.
        val hasDate = state.selectedDateMillis != null
        Text(
            "SET DATE",
            color = if (hasDate) Ng.green else Ng.faint,
            letterSpacing = 1.2.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
