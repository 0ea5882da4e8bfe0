/*
 * Renders the dialog's OK button, which copies the picker's selection into the shared after and
 * before states and then closes the dialog.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateRangeConfirmButton(
    state: DateRangePickerState,
    after: androidx.compose.runtime.MutableState<Long?>,
    before: androidx.compose.runtime.MutableState<Long?>,
    rangeDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // A missing start or end selection is stored as null, and a selected end of E millis gives
    // before = E + 86,400,000, exactly 24 hours later.
    TextButton(
        onClick = {
            after.value = state.selectedStartDateMillis
            // Make the range inclusive of the end date by shifting before to the next midnight.
            before.value = state.selectedEndDateMillis?.plus(86_400_000L)
            rangeDialog.value = false
        },
        content = { Text("OK") }
    )
}
