/*
 * Shows a mood string as a small chip label with its first letter uppercased.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Capitalize first letter. */
private fun moodDisplayLabel(mood: String): String {
    // Empty input is returned unchanged; for example, "calm" becomes "Calm".
    if (mood.isEmpty()) return mood
    return mood.replaceFirstChar { it.uppercase() }
}

@Composable
internal fun MoodChipLabel(mood: String) {
    Text(moodDisplayLabel(mood), fontSize = 12.5.sp)
}
