/*
 * Draws the bilingual Undo text in semibold with colors.accentSoft; the RowScope receiver means it
 * can only be called inside a Row.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun RowScope.UndoButtonLabel(colors: ChatColors) {
    Text(nl("Undo", "पूर्ववत्"), color = colors.accentSoft,
        fontWeight = FontWeight.SemiBold)
}
