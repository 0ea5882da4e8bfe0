/*
 * Shows the date picker's current selection as a large bold serif line, or a prompt until a date
 * is picked.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A class that represents the value of the date (selectedDateMillis) displayed in the Material 3 Date dialog */

internal class NgDateDialogValue(
    private val state: DatePickerState,
) {
    @Composable
    operator fun invoke() {
        // Reading selectedDateMillis here makes this text recompose whenever the selection
        // changes; null falls through to the prompt.
        Text(
            state.selectedDateMillis?.let {
                // Locale.US keeps the abbreviated month name in English whatever the device
                // locale.
                val fmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)
                // The formatter needs a date value rather than raw milliseconds, so the selection
                // goes through utcDate first.
                fmt.format(utcDate(it))
            } ?: "Choose a date",
            modifier = Modifier.padding(start = 24.dp, end = 12.dp, bottom = 10.dp),
            color = Ng.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif,
        )
    }
}
