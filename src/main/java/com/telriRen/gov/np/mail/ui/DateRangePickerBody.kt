/*
 * Places a titled Material 3 date range picker, driven by the caller's state, inside a column.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.DateRangePickerBody(state: DateRangePickerState) {
    // weight(1f) lets the picker fill whatever height the column's unweighted children leave free.
    DateRangePicker(
        state = state,
        title = { Text("Select date range") },
        modifier = Modifier.weight(1f)
    )
}
