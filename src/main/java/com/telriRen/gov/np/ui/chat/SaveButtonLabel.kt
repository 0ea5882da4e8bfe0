/*
 * Draws the Save label for a button row, with English and Nepali text via nl, in the accent colour
 * at semibold weight.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telriRen.gov.np.core.nl

@Composable
internal fun RowScope.SaveButtonLabel(c: ChatColors) = Text(
    nl("Save", "सेभ गर्नुहोस्"),
    color = c.accent,
    fontWeight = FontWeight.SemiBold,
)
