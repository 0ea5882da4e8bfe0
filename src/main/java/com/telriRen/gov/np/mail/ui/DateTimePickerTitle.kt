package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Pieces of the shared date/time picker dialog used by mail-compose
// scheduling, split into top-level composables.

/** Title line of the date/time picker dialog. */
@Composable
internal fun DateTimePickerTitle(title: String) {
    // Only start and top padding are set, so the title has no end or bottom inset of its own.
    Text(
        text = title,
        modifier = Modifier.padding(start = 24.dp, top = 16.dp),
    )
}
