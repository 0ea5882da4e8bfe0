/*
 * Localized Cancel label in the muted color; as a RowScope extension it is placed inside
 * TextButton's row content.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun RowScope.UnsendCancelLabel(colors: ChatColors) {
    Text(text = l10n("Cancel"), color = colors.muted)
}
