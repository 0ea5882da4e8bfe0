/*
 * Localized title asking the user to confirm the unsend, drawn in the ink color.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun UnsendTitle(colors: ChatColors) {
    Text(text = l10n("Unsend this message?"), color = colors.ink)
}
