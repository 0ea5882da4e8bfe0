/*
 * Localized body text of the unsend dialog, drawn in the muted color, saying the message is
 * replaced for everyone.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun UnsendBody(colors: ChatColors) {
    Text(text = l10n("It will be replaced with \"Message deleted\" for everyone in this chat."), color = colors.muted)
}
