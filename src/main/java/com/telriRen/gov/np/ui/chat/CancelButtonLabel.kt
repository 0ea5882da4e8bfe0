/*
 * Draws the Cancel label for a button row, with English and Nepali text handed to nl, in the muted
 * colour.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

@Composable
internal fun RowScope.CancelButtonLabel(c: ChatColors) = Text(
    nl("Cancel", "रद्द गर्नुहोस्"), color = c.muted,
)
