/*
 * Renders one fixed title string as plain text, inset from the start and top edges.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The title shown in the date/time picker dialog.
 */
private class DateTimePickerTitle(
    private val title: String,
) {
    @Composable
    fun Content() {
        // Only start (24dp) and top (16dp) padding are added; the end and bottom edges get none.
        Text(
            title,
            modifier = Modifier.padding(start = 24.dp, top = 16.dp),
        )
    }
}
