package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

/** The complete control: a check glyph, not a checkbox. */
@Composable
internal fun CompleteIcon(c: PaperColors) {
    // Same muted tint as the reminders' Done check, but labelled "Mark complete".
    Icon(Icons.Filled.Check, contentDescription = "Mark complete", tint = c.ink3)
}
