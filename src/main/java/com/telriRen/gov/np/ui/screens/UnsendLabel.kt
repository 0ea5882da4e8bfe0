package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ChatColors

/** Localised "Unsend" button label in the danger colour. */
@Composable
fun RowScope.UnsendLabel(colors: ChatColors) {
    // The RowScope receiver means this can only be called from row content, such as a button's
    // content lambda.
    Text(l10n("Unsend"), color = colors.danger)
}
