/*
 * Draws the outlined close glyph for DigiBot, tinted with the palette's ink2 color.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
private fun DigiBotCloseIcon(colors: PaperColors) {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = nl("Close DigiBot", "DigiBot बन्द गर्नुहोस्"),
        tint = colors.ink2,
    )
}
